/*
 * Callbacks for an asset's finished upload, its byte progress, and failure with a message.
 */
package com.gallatra.bitpufapp.assets;

public interface BpUploadListener {
    public void assetUploaded(String pathId, long numUploadedBytes);
    public void assetUploadProgress(String pathId, long numUploadedBytes, long totalDataBytes);
    public void assetUploadFailed(String message);
}
