// Stand-in for the IronSource/LevelPlay SDK (not served here): a placement, named only.
package com.ironsource.mediationsdk.model

/**
 * Only the name; the real Placement also carries the reward name and amount that onAdRewarded
 * hands over.
 */
class Placement(val placementName: String)
