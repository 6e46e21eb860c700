package com.renmevia.findfriends;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.renmevia.findfriends.async.FcmAsync;
import com.renmevia.findfriends.interfaces.LambdaInterface;

import java.util.HashMap;
import java.util.Map;

/* Registers this device with SNS for receiving push notifications.
 */
public class SNSRegistration {

    /**
     * This function will perform the initial setup required to receive
     * push messages.
     */
    public void registerWithSNS(String token, String userId, String email, String serialNo, Context context) {

        // Check if an endpoint have been been already registered for this
        // given token. If found, check if it has the given token. If found
        // but if its not with given token, update endpoint with given
        // token and enable it. If not found, create a platform endpoint with
        // given token.

        String endpointArn = retrieveEndpointArn(userId, serialNo, context);
        // The endpoint ARN and the last token are stored per userId and serialNo pair, under
        // "<userId>-<serialNo>-endpointArn" and "<userId>-<serialNo>-fcm_token".
        String prevToken = retrieveprevToken(userId, serialNo, context);

        boolean updateNeeded = false;
        // A new endpoint is created when either value is missing or the token changed. For
        // example, stored token "a" and new token "b" means create.
        boolean createNeeded = (null == endpointArn || null == prevToken || !prevToken.equals(token));

        if (createNeeded) {
            // No platform endpoint ARN is stored, need to call createEndpoint.
            endpointArn = createEndpoint(token, userId, email, serialNo, context);
            // Reset so that a second create happens only if the lookup below fails.
            createNeeded = false;
        }
        // look up the endpoint and make sure the data in it is current, even if
        // it was just created
        try {
            AmazonSNSClient sns = new AmazonSNSClient(App.getCredentialsProvider(context));
            // This region must match the region in the platform application ARN used by
            // createEndpoint.
            sns.setRegion(Region.getRegion(Regions.US_WEST_2));
            GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
            GetEndpointAttributesResult geaRes = sns.getEndpointAttributes(geaReq);
            // An update is needed when SNS holds a different token or the endpoint is not enabled.
            // "Enabled" is compared case-insensitively.
            updateNeeded = !geaRes.getAttributes().get("Token").equals(token) || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");
        }
        catch (AmazonClientException ex) {
            // In case of exception, we will recreate the endpoint
            ex.printStackTrace();
            // Any client error on lookup, including a null ARN from a failed create, leads to
            // another create.
            createNeeded = true;
        }

        if (createNeeded) {
            createEndpoint(token, userId, email, serialNo, context);
        }

        if (updateNeeded) {
            // The platform endpoint is out of sync with the current data;
            // update the token and enable it.
            final Map<String, String> attribs = new HashMap<>();
            // Both attributes go in one request, so the endpoint is re-enabled with the current
            // token.
            attribs.put("Token", token);
            attribs.put("Enabled", "true");
            try {
                SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest().withEndpointArn(endpointArn).withAttributes(attribs);
                AmazonSNSClient sns = new AmazonSNSClient(App.getCredentialsProvider(context));
                sns.setRegion(Region.getRegion(Regions.US_WEST_2));
                sns.setEndpointAttributes(saeReq);
            }
            catch (AmazonClientException ex) {
                ex.printStackTrace();
            }
        }
    }

    private String createEndpoint(String token, String userId, String email, String serialNo, Context context) {
        // If the create call fails, the ARN stays null and is stored anyway. putString with null
        // removes the key, so the next registration sees no ARN and creates again.
        String endpointArn = null;
        try {
            AmazonSNSClient sns = new AmazonSNSClient(App.getCredentialsProvider(context));
            sns.setRegion(Region.getRegion(Regions.US_WEST_2));
            CreatePlatformEndpointResult result = sns.createPlatformEndpoint(
                    new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn("arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:app/GCM/FindFriends")
                            .withToken(token));
            endpointArn = result.getEndpointArn();
        }
        catch (AmazonClientException ex) {
            ex.printStackTrace();
        }

        // Store the endpoint arn for future use.
        storeEndpointArn(token, endpointArn, userId, email, serialNo, context);

        return endpointArn;
    }

    private String retrieveEndpointArn(String userId, String serialNo, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Find Friends", Context.MODE_PRIVATE);

        return sharedPreferences.getString(userId+"-"+serialNo+"-endpointArn", null);
    }
    private String retrieveprevToken(String userId, String serialNo, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Find Friends", Context.MODE_PRIVATE);

        return sharedPreferences.getString(userId+"-"+serialNo+"-fcm_token", null);
    }

    private void storeEndpointArn(String token, String endpointArn, String userId, String email, String serialNo, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Find Friends", Context.MODE_PRIVATE);
        // Two separate commits, each written to disk synchronously before the next step.
        sharedPreferences.edit().putString(userId+"-"+serialNo+"-endpointArn", endpointArn).commit();
        sharedPreferences.edit().putString(userId+"-"+serialNo+"-fcm_token", token).commit();
        // The token and ARN are also reported through FcmAsync, together with the userId, email and
        // serialNo.
        FcmAsync.putGcmToken(userId, email, serialNo, token, endpointArn, App.getLambdaInvokerFactory(context).build(LambdaInterface.class));
    }
}
