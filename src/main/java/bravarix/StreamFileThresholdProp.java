/*
 * Integer setting in megabytes with range 50 to 2000, default 50 and two alternate keys;
 * configureWindowCache multiplies it by 1024 * 1024, so 50 gives 52,428,800 bytes.
 */
package bravarix;

import com.syntevo.q.core.prop.QPropDescI;

class StreamFileThresholdProp extends com.syntevo.q.core.prop.@QPropDescI(key = "core.jgit.streamFileThreshold",
        min = 50,
        max = 2000,
        def = 50, // MBs
        desc = "This option roughly specifies the maximum Git object size (in MB) to be loaded directly into memory. This helps to avoid out-of-memory-errors, but on the other hand certain operations may become slow. This value may be used to tune performance, but it should be chosen with care!",
        alternates = "core.jgit.streamFileTreshold,core.jgit.stream-file-treshold") IntProp {
}
