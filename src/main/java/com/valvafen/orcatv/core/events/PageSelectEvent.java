package com.valvafen.orcatv.core.events;

/**
 * Remote command: open a settings section.
 */
public class PageSelectEvent {

    private final int page;

    public PageSelectEvent(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
