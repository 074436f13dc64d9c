// Stand-in for Google Play services' Api: a named handle such as AppInvite.API.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
