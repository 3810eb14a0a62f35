/*
 * Callbacks that report a product download's success or its failure reason.
 */
package com.velrania.mobinetwork2.product;

public interface ProductsDownloaderListener {
    void productsDownloaderDidFinishDownloading();
    void productsDownloaderDidFailDownloading(String reason);
}
