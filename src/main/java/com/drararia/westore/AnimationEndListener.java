package com.drararia.westore;

/**
 * A SimpleAnimationListener used for its onAnimationEnd.
 */
public abstract class AnimationEndListener extends SimpleAnimationListener {
}
