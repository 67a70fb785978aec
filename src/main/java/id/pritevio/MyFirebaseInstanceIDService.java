/*
 * Saves each refreshed Firebase instance ID token to the "reg_id" file, whose content
 * HistoryLoader sends as reg_id; a null token leaves the file unchanged.
 */
package id.pritevio;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import id.pritevio.model.ApiHelper;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (refreshedToken != null) {
            ApiHelper.writeFile(getApplicationContext(), "reg_id", refreshedToken);
        }
    }
}
