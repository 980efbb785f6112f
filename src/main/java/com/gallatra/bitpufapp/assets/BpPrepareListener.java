/*
 * Callbacks for preparing assets: per-asset size estimate and progress, batch completion, and
 * failure with the affected ids.
 */
package com.gallatra.bitpufapp.assets;

import java.util.List;

public interface BpPrepareListener {
    public void assetPrepared(String pathId, long numBytesEstimate);
    public void assetPrepareProgress(String pathId, double percentComplete);
    public void assetsPrepared();
    public void assetPrepareFailed(List<String> pathIds, Throwable ex);
}
