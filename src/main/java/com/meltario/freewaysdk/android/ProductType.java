package com.meltario.freewaysdk.android;

/**
 * This class represents different types of products available in Freeway system
 *
 */
public enum ProductType {
   freeway, 
    click2sdx;
}
