/*
 * Stand-in for CommonsWare's cwac-parcel ParcelHelper, which no package registry serves: only the
 * members this project calls, written from their callers.
 */
package com.commonsware.cwac.parcel;

import android.content.Context;

/**
 * Looks up resource ids by name in the context's own package.
 */
public class ParcelHelper {

    private final Context mContext;

    public ParcelHelper(Context context) {
        mContext = context;
    }

    /**
     * @return the id of the resource of this name and type, or 0 if there is none
     */
    public int getIdentifier(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }
}
