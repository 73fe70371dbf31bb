package com.velbevik.view.account;

/**
 * The login screen opened by AppNavigator.openTravelLogin; the form and its flow live in
 * BaseLoginActivity, and MODE_KEY picks what follows a successful login.
 */
public class TravelLoginActivity extends BaseLoginActivity {
}
