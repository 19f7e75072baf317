package com.valvafen.orcatv;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app under Robolectric: Firebase's static state is cleared after each test, since every
 * test creates the application again.
 */
public class TestOrcaTvApplication extends OrcaTvApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }
}
