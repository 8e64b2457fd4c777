package com.talradex.worldsecure.web.objects;

/**
 * A credit granted to the account, known by its guid.
 */
public class Credit {
    private final String id;

    public Credit(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
