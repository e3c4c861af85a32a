/*
 * Saves and loads the control positions as 0..1 fractions in SharedPreferences, with two float
 * keys per control id.
 */
package org.nortevik.port;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

final class TouchLayoutStore {
  /**
   * Only these ids are read or written; any other key in a map is ignored when saving.
   */
  private static final String[] IDS = { "l1", "l2", "l3", "r3", "r2", "r1", "dpad", "left-stick", "right-stick", "a", "b", "x", "y", "select", "menu", "start" };
  /**
   * Leaves out an id when it is missing, not stored as a float, not finite or outside 0..1. The -1
   * default fails the range check, so a missing id is skipped.
   */
  static Map<String, float[]> load(SharedPreferences preferences) { Map<String, float[]> positions = new LinkedHashMap<>(); for (String id : IDS) try { float x = preferences.getFloat(id + "_x", -1f); float y = preferences.getFloat(id + "_y", -1f); if (Float.isFinite(x) && Float.isFinite(y) && x >= 0 && x <= 1 && y >= 0 && y <= 1) positions.put(id, new float[] { x, y }); } catch (ClassCastException ignore) { } return positions; }
  /**
   * The editor clears all keys first, so any id that is absent or invalid in the map loses its
   * saved position. The result is commit()'s success flag.
   */
  static boolean save(SharedPreferences preferences, Map<String, float[]> positions) { SharedPreferences.Editor editor = preferences.edit().clear(); for (String id : IDS) { float[] position = positions.get(id); if (position != null && position.length == 2 && Float.isFinite(position[0]) && Float.isFinite(position[1]) && position[0] >= 0 && position[0] <= 1 && position[1] >= 0 && position[1] <= 1) editor.putFloat(id + "_x", position[0]).putFloat(id + "_y", position[1]); } return editor.commit(); }
}
