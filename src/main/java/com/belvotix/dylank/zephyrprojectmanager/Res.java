/*
 * Builds a new Resources from another's assets, display metrics and configuration.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.res.Resources;

public class Res extends Resources {
    public Res(Resources originalRes){
        super(originalRes.getAssets(), originalRes.getDisplayMetrics(), originalRes.getConfiguration());
    }

}
