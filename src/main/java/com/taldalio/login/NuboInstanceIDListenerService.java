/*
 * Adds no members, so FirebaseMessagingService's inherited behaviour applies unchanged.
 */
package com.taldalio.login;

import com.google.firebase.messaging.FirebaseMessagingService;

public class NuboInstanceIDListenerService extends FirebaseMessagingService {

}
