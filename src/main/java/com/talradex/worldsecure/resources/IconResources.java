package com.talradex.worldsecure.resources;

/**
 * Drawable ids of product plan icons, as static int fields named icon_<planId> that AccountFragment
 * looks up by reflection. None are defined, so every plan shows world_credit_icon.
 */
public class IconResources {
}
