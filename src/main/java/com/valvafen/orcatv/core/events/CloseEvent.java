package com.valvafen.orcatv.core.events;

/**
 * Remote command: close the current screen.
 */
public class CloseEvent {
}
