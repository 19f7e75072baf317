/*
 * Receives the update check's result, or an error message when the check fails.
 */
package com.valvafen.orcatv.update;

public interface UpdateListener {

    void onUpdateChecked(UpdateInfo update);

    void onError(String message);
}
