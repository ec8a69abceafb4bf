/*
 * Wraps the AndroidX activity-result API so that one registered launcher can be fired many times,
 * with each result sent to the callback stored last. A factory registers the contract with the
 * caller when the instance is built. launch() may swap the callback and then starts the contract,
 * and the result comes back through dispatchResult.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

public class ActivityLauncher<Input, Result> {

    private final ActivityResultLauncher<Input> launcher;

    private ResultCallback<Result> callback;

    private ActivityLauncher(ActivityResultCaller caller,
                                      ActivityResultContract<Input, Result> contract,
                                      ResultCallback<Result> callback) {

        this.callback = callback;
        // registerForActivityResult must run before the caller reaches STARTED, so instances have
        // to be built during the caller's setup, for example as a field or in onCreate.
        launcher = caller.registerForActivityResult(contract, this::dispatchResult);
    }

    private void dispatchResult(Result result) {
        // If no callback is stored, the result is dropped.
        if (callback != null) callback.onResult(result);
    }

    public static ActivityLauncher<Intent, ActivityResult> forActivityResult(ActivityResultCaller caller) {
        return create(caller, new ActivityResultContracts.StartActivityForResult());
    }

    public static <Input, Result> ActivityLauncher<Input, Result> create(ActivityResultCaller caller,
                                                                                  ActivityResultContract<Input, Result> contract) {
        return createWithCallback(caller, contract, null);
    }

    public static <Input, Result> ActivityLauncher<Input, Result> createWithCallback(ActivityResultCaller caller,
                                                                                  ActivityResultContract<Input, Result> contract,
                                                                                  ResultCallback<Result> callback) {

        return new ActivityLauncher<>(caller, contract, callback);
    }

    public void launch(Input input, ResultCallback<Result> callback) {
        // A null argument keeps the previous callback, which stays stored and also receives later
        // results.
        if (callback != null) {
            this.callback = callback;
        }
        launcher.launch(input);
    }

    public interface ResultCallback<O> {
        void onResult(O result);
    }
}
