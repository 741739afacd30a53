/*
 * Boolean setting, default false and applied without restart; when runRequiringTrees gets a null
 * fetchTrees flag it reads this value, and false makes it derive a filter spec before running the
 * action.
 */
package bravarix;

import com.syntevo.q.core.prop.QPropDescB;

class FetchTreesOnDemandProp extends com.syntevo.q.core.prop.@QPropDescB(key = "core.partialClone.fetchTreesOnDemand",
        def = false,
        needsRestart = false,
        desc = "For partial clones, by default, SmartGit will not fetch missing trees but simply fail for performance reasons. *Warning!* "
                + "Changing this property to `true` will force to perform these operations but execution time may be extremely long. Instead, it's "
                + "strongly recommended to re-clone the repository with all trees present.") BoolProp {
}
