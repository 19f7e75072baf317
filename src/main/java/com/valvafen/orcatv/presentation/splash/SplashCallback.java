package com.valvafen.orcatv.presentation.splash;

/**
 * What the splash fragments ask of their host.
 */
public interface SplashCallback {

    void onRetry();

    void onEnterCode();
}
