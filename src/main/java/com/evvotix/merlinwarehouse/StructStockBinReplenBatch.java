/*
 * Pairs a batch number with the name of its first bin; both fields are package-visible and start
 * as 0 and empty.
 */
package com.evvotix.merlinwarehouse;

public class StructStockBinReplenBatch {
    int Batch=0;
    String FirstBin="";

    public int getBatch() {
        return Batch;
    }

    public void setBatch(int batch) {
        Batch = batch;
    }

    public String getFirstBin() {
        return FirstBin;
    }

    public void setFirstBin(String firstBin) {
        FirstBin = firstBin;
    }
}
