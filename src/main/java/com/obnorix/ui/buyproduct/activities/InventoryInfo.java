/*
 * Holds an inventory name, a list of string-keyed category maps, a billing Inventory and the
 * helper that produced it, with plain getters and setters. The no-argument constructor starts with
 * an empty list and leaves the other fields null. The full constructor and setCategoryList store
 * the list reference they are given, so changes the caller makes to that list show through
 * getCategoryList.
 */
package com.obnorix.ui.buyproduct.activities;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InventoryInfo {
    private String mInventoryName;
    private List<HashMap<String, String>> mCategoryList;
    private Inventory mInventory;
    private IabHelper mIabHelper;

    /**
     * The name, inventory and helper stay null until they are set.
     */
    public InventoryInfo() {
        mCategoryList = new ArrayList<HashMap<String, String>>();
    }

    public InventoryInfo(String inventoryName, 
            List<HashMap<String, String>> categoryList, Inventory inventory, IabHelper helper) {
        mInventoryName = inventoryName; 
        // Stores the reference itself, so this object and the caller share one list.
        mCategoryList = categoryList; 
        mInventory = inventory;
        mIabHelper = helper;
    }

    public Inventory getInventory(){
        return mInventory;
    }

    public String getInventoryName(){
        return mInventoryName;
    }

    public List<HashMap<String, String>> getCategoryList(){
        return mCategoryList;
    }

    public void setInventory(Inventory inventory){
        mInventory = inventory;
    }

    public void setInventoryName(String name){
        mInventoryName = name;
    }

    public void setCategoryList(List<HashMap<String, String>> list){
        mCategoryList = list;
    }

    public IabHelper getIabHelper(){
        return mIabHelper;
    }

    public void setIabHelper(IabHelper helper){
        mIabHelper = helper;
    }
}
