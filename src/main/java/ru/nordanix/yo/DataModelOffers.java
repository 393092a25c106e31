/*
 * Holds one offer read from a JSON object; it is Serializable so that a list of offers can travel
 * as an intent extra, which is how OfferActivity receives it.
 */
package ru.nordanix.yo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** One offer of the server's offer list. */
public class DataModelOffers implements Serializable
{
    private final int id_offer;
    private final int is_ads;
    private final String meta_id;
    private final String meta_name;

    /**
     * Throws JSONException when any of the four keys is missing or cannot be converted, so no
     * half-filled offer is built.
     */
    public DataModelOffers(JSONObject c) throws JSONException
    {
        id_offer = c.getInt("id_offer");
        is_ads = c.getInt("is_ads");
        meta_id = c.getString("meta_id");
        meta_name = c.getString("meta_name");
    }

    public int getId_offer()
    {
        return id_offer;
    }

    public int getIs_ads()
    {
        return is_ads;
    }

    public String getMeta_id()
    {
        return meta_id;
    }

    public String getMeta_name()
    {
        return meta_name;
    }
}
