/*
 * Supplies one lazily created shared instance of this LicenseManagerBase subclass; the class
 * declares no other behaviour of its own.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.license.LicenseManagerBase;

/**
 * Singleton license manager.
 */
public class IjazatManager extends LicenseManagerBase {

    private static IjazatManager instance = null;
    
    private IjazatManager(){}
    
    public static IjazatManager getInstance(){
        if (instance == null){
            instance = new IjazatManager();
        }
        return instance;
    }      
}
