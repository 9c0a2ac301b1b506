package com.privolio.extensions.helpers.serviceHelper;

import android.content.Context;

public class ServiceHelper {

    public ServiceHelper(Context context) {
    }
}
