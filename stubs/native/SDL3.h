/*
 * Stand-in for the part of SDL3's C API that the engine stand-in (main.c) calls. The real SDL3
 * library is not part of this project; SDL3.c implements these few calls.
 */
#ifndef SDL3_STAND_IN_H
#define SDL3_STAND_IN_H

/* Blocks while the activity has paused the native thread; returns at once on a quit. */
void SDL_WaitWhilePaused(void);
/* Non-zero once the activity has asked the native thread to quit. */
int SDL_QuitRequested(void);
/* Receives every gamepad key the activity hands on (Android key code, 1 = down). */
void SDL_SetKeyHandler(void (*handler)(int key, int down));
/* One line to standard error and to Android's log under the tag "SDL". */
void SDL_Log(const char *format, ...) __attribute__((format(printf, 1, 2)));

#endif
