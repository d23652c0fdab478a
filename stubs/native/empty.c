/*
 * Stand-in for the P2P engine's support libraries libstlport_shared.so (the C++ runtime) and
 * libqvodbase.so (the engine's core): DownloadTaskManager only loads them, so they are empty.
 * The engine itself is libkwjni.so (kwjni.c).
 */
