/*
 * Mutable record for one stock-take batch: its number, its first and last bins, whether all items
 * are counted, whether it is a full stock take, and a recount value. All fields are
 * package-visible.
 */
package com.evvotix.merlinwarehouse;

public class StructStockTakeBatch {
    int Batch=0;
    boolean AllCounted=false;
    String FirstBin="";
    boolean FullStocktake=false;
    String LastBin="";
    /**
     * Recount is an int rather than a flag, so values other than 0 and 1 are kept as set; it
     * starts at 0.
     */
    int Recount=0;

    public int getBatch() {
        return Batch;
    }

    public void setBatch(int batch) {
        Batch = batch;
    }

    public boolean isAllCounted() {
        return AllCounted;
    }

    public void setAllCounted(boolean allCounted) {
        AllCounted = allCounted;
    }

    public String getFirstBin() {
        return FirstBin;
    }

    public void setFirstBin(String firstBin) {
        FirstBin = firstBin;
    }

    public boolean isFullStocktake() {
        return FullStocktake;
    }

    public void setFullStocktake(boolean fullStocktake) {
        FullStocktake = fullStocktake;
    }

    public String getLastBin() {
        return LastBin;
    }

    public void setLastBin(String lastBin) {
        LastBin = lastBin;
    }

    public int getRecount() { return Recount; }

    public void setRecount( int recount ) { Recount = recount; }
}
