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
    public void registerWithSNS(String token, String email, String name, String uid, Context context) {

        // Check if an endpoint have been been already registered for this
        // given token. If found, check if it has the given token. If found
        // but if its not with given token, update endpoint with given
        // token and enable it. If not found, create a platform endpoint with
        // given token.

        String endpointArn = retrieveEndpointArn(email, uid, context);
        // The endpoint ARN and the last token are stored per email and uid pair, under
        // "<email>-<uid>-endpointArn" and "<email>-<uid>-fcm_token".
        String prevToken = retrieveprevToken(email, uid, context);

        boolean updateNeeded = false;
        // A new endpoint is created when either value is missing or the token changed. For
        // example, stored token "a" and new token "b" means create.
        boolean createNeeded = (null == endpointArn || null == prevToken || !prevToken.equals(token));

        if (createNeeded) {
            // No platform endpoint ARN is stored, need to call createEndpoint.
            endpointArn = createEndpoint(token, email, name, uid, context);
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
            createEndpoint(token, email, name, uid, context);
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

    private String createEndpoint(String token, String email, String name, String uid, Context context) {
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
        storeEndpointArn(token, endpointArn, email, name, uid, context);

        return endpointArn;
    }

    private String retrieveEndpointArn(String email, String uid, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Find Friends", 0);

        return sharedPreferences.getString(email+"-"+uid+"-endpointArn", null);
    }
    private String retrieveprevToken(String email, String uid, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Find Friends", 0);

        return sharedPreferences.getString(email+"-"+uid+"-fcm_token", null);
    }

    private void storeEndpointArn(String token, String endpointArn, String email, String name, String uid, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Find Friends", 0);
        // Two separate commits, each written to disk synchronously before the next step.
        sharedPreferences.edit().putString(email+"-"+uid+"-endpointArn", endpointArn).commit();
        sharedPreferences.edit().putString(email+"-"+uid+"-fcm_token", token).commit();
        // The token and ARN are also reported through FcmAsync, together with the email, name and
        // uid.
        FcmAsync.putGcmToken(email, name, uid, token, endpointArn, App.getLambdaInvokerFactory(context).build(LambdaInterface.class));
    }
}
