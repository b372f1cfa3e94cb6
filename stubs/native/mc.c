/* Stand-in for the app's native library "mc" (loaded by libs.VideoDecoder next to "cr_vdec"), not the real
 * thing: an empty library, since all of VideoDecoder's native methods live in the cr_vdec stand-in. */
