/*
 * Fetches the exhibitor's product list for the stored event with an unauthenticated GET, saves
 * each product whose name is not yet in the local database, and then reports the outcome to a
 * listener. The request path is built from the event id and access token cached by Settings, so
 * both must be configured before the call. The method returns at once, and the listener hears back
 * only from inside the response callbacks.
 */
package com.velrania.mobinetwork2.product;

import android.content.Context;

import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.dao.ProductDao;
import com.velrania.mobinetwork2.network.JsonResponseHandler;
import com.velrania.mobinetwork2.network.RestClient;
import com.velrania.mobinetwork2.settings.Settings;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsDownloader {
    public static void downloadAllProducts(Context context, final ProductsDownloaderListener listener) {
        String path = "events/" + Settings.getEventId(context) + "/exhibitors/" + Settings.getAccessToken(context) + "/exhibitor_products.json";
        RestClient client = new RestClient(context);
        final DaoWrapper daoWrapper = DaoWrapper.getInstance(context);
        client.startUnauthRequest("GET", path, null, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, Object response) {
                try {
                    JSONArray jsonArray = (JSONArray) response;
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        String productName = ((JSONObject) jsonArray.get(i)).getString("name");
                        Product product = new Product();
                        product.setName(productName);
                        // Products are deduplicated by name. A new row is added only when findOne
                        // finds no stored Product with that name, so running the download again
                        // adds nothing for names already present.
                        Product persistedProduct = (Product) daoWrapper.findOne("Product", ProductDao.Properties.Name.eq(productName));
                        if (persistedProduct == null) {
                            daoWrapper.addEntity("Product", product);
                        }
                    }
                    // Success is reported only after every entry has been processed. An entry
                    // without a string name throws JSONException and reports failure, and any
                    // entries before it stay saved.
                    listener.productsDownloaderDidFinishDownloading();
                } catch (JSONException e) {
                    listener.productsDownloaderDidFailDownloading(e.getLocalizedMessage());
                }
            }

            @Override
            public void onFaillure(int statusCode, Header[] headers, Object response) {
                listener.productsDownloaderDidFailDownloading(response.toString());
            }
        });
    }
}
