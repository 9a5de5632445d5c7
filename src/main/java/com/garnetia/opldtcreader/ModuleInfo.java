/*
 * Holds the modules picked for a model, each address mapped to its module type, together with the
 * diagnostic name, brand, model and the Context passed in. Nothing is loaded here: the caller
 * fills it through addModule and the setters. getModules hands out the map itself, so changes made
 * by either side are seen by both.
 */
package com.garnetia.opldtcreader;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The modules of a model from the database, keyed by address. getModules() returns the live map,
 * so callers' changes show up here.
 */
public class ModuleInfo{
    private String diagnostic;
    private Context context;
    private String brand;
    private String model;
    /**
     * Address to module type; a second addModule for the same address replaces the earlier type.
     */
    private Map<Integer,Integer> modules = new HashMap<Integer, Integer>();

    public ModuleInfo(String diagnostic, Context context){
        this.diagnostic = diagnostic;
        this.context = context;
    }

    /**
     * The diagnostic the modules speak, which decides the module factory.
     */
    public String getManufacturer() {
        // Returns the diagnostic passed to the constructor, not a separately stored manufacturer.
        return diagnostic;
    }

    public Map<Integer, Integer> getModules() {
        return modules;
    }

    public void addModule(int moduleAddress, int moduleType){
        modules.put(moduleAddress, moduleType);
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * A model picked by hand comes with no VIN read from the car.
     */
    public String getVin() {
        // Always the empty string, since nothing here holds a VIN.
        return "";
    }

    public Context getContext() {
        return context;
    }
}
