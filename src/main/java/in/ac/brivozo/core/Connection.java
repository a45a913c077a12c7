/*
 * Makes blocking HTTP GET and POST calls that carry Token, MAC and Serial headers and return a
 * String instead of throwing exceptions. Both calls read the body on a 200 reply and the error
 * stream otherwise, joining its lines into one string. Any exception is turned into a small JSON
 * object with status false and a message. Callers must run these off the main thread unless they
 * relax the thread policy first, as ExceptionHandler does.
 */
package in.ac.brivozo.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Connection {

    // invoke API Using Post Request and Token Authorization
    static String postAPIResponse(String url,String jsonData,String apiKey,String MAC,String Serial) {

        HttpURLConnection urlConnection = null;
        StringBuilder responseStrBuilder = new StringBuilder();
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Limits connecting to 5 seconds.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            urlConnection.setRequestProperty("Token", apiKey);
            urlConnection.setRequestProperty("MAC", MAC);
            urlConnection.setRequestProperty("Serial", Serial);

            // Output must be enabled before getOutputStream is called; this also makes the request
            // carry a body.
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.write(jsonData.getBytes());
            wr.flush();
            wr.close();

            // Get Response
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ) {

                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStrBuilder.append(line);
                }
                reader.close();
                return responseStrBuilder.toString();

            }
            else{
                // A non-200 reply with no error stream yields an empty string.
                if(urlConnection.getErrorStream() !=null){
                    InputStream inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                    return convertInputStreamToString(inputStream);
                }
                else return responseStrBuilder.toString();
            }

        } catch (Exception e) {
            // These substring checks rely on exception message wording; a null message is read as
            // the text "null".
            if(String.valueOf(e.getMessage()).toLowerCase().contains("failed to connect")) {
                // A message such as "failed to connect to host" maps to the fixed technical-issue
                // text; the first match wins, so a message containing both phrases gets this text.
                responseStrBuilder.append("{\"status\":false,\"message\":\"").append("Technical issue, try after sometime.").append("\"}");
            }
            else if(String.valueOf(e.getMessage()).toLowerCase().contains("timeout")){
                responseStrBuilder.append("{\"status\":false,\"message\":\"").append("Unable to process request in given time, If you get this message repeatedly, Contact Administration.").append("\"}");
            }
            else {
                responseStrBuilder.append("{\"status\":false,\"message\":\"").append(e.getMessage()).append("\"}");
            }
            return responseStrBuilder.toString();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // invoke API Using Get Request and Token Authorization
    public static String getAPIResponse(String url,String apiKey,String MAC,String Serial){

        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(5 * 1000);

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Token", apiKey);
            urlConnection.setRequestProperty("MAC", MAC);
            urlConnection.setRequestProperty("Serial", Serial);

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK )
            {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                return convertInputStreamToString(inputStream);
            }
            else {
                InputStream inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                return convertInputStreamToString(inputStream);
            }


        } catch ( Exception e) {
            // Uses the same mapping as postAPIResponse, so both calls return the same error texts.
            if(String.valueOf(e.getMessage()).toLowerCase().contains("failed to connect"))
               return "{\"status\":false,\"message\":\"Technical issue, try after sometime.\"}";
            else if(String.valueOf(e.getMessage()).toLowerCase().contains("timeout")){
                return "{\"status\":false,\"message\":\"Unable to process request in given time, If you get this message repeatedly, Contact Administration.\"}";
            }
            else
                return "{\"status\":false,\"message\":\""+e.getMessage()+"\"}";

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // for InputStream Converted to String
    static String convertInputStreamToString(InputStream inputStream) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            result.append(line);
        }
        inputStream.close();
        return result.toString();
    }
}
