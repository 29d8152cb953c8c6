/*
 * Logs the class objects of MainActivity, GoogleIAB and UnusedStub from a static main method, so
 * each type is referenced from code.
 */
package com.dalrolio.cod.gp;

import android.UnusedStub;
import android.util.Log;

public class FakeApplicationEntry {
    public static void main(String[] args){
        Log.d("Fake", MainActivity.class.toString());
        Log.d("Fake", GoogleIAB.class.toString());
        Log.d("Fake", UnusedStub.class.toString());
    }
}
