/*
 * Holds a single static JSONObject that code in the package can share; it is null until assigned.
 */
package in.ac.brivozo;

import org.json.JSONObject;

class FinalData {
    static JSONObject jsonObject;
}
