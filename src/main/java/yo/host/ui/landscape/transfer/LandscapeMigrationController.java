/*
 * Runs one LandscapeMigrationTask at a time and reports progress through a LiveData that the
 * caller supplies with setProgressViewState, which must be called before startMigration. Starting
 * sets the state to STARTED. When the task finishes, the listener sets FINISHED, keeps the task's
 * migrated-file map, clears the running task and fires migrationFinished. cancelMigration stops
 * and forgets the running task.
 */
package yo.host.ui.landscape.transfer;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.Log;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.util.GeneralUtil;

import yo.host.migration.LandscapeMigrationTask;
import yo.host.ui.landscape.viewmodel.state.LandscapeProgressState;

public final class LandscapeMigrationController {
    public final Signal<Object> migrationFinished;
    /**
     * Starts as an empty map, so getMigratedFiles returns an empty map rather than null before any
     * migration has finished.
     */
    private Map<String, ? extends LandscapeMigrationTask.MigratedFile> migratedFiles;
    private LandscapeMigrationTask migrationTask;
    private MutableLiveData<LandscapeProgressState> progressViewState;

    public LandscapeMigrationController() {
        migrationFinished = new Signal();
        migratedFiles = new HashMap();
    }

    /**
     * Lets the finish listener reach progressViewState, throwing the uninitialized-property
     * exception if setProgressViewState was never called.
     */
    public static final MutableLiveData access$getProgressViewState$p(LandscapeMigrationController controller) {
        MutableLiveData<LandscapeProgressState> mutableLiveData = controller.progressViewState;

        if (mutableLiveData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
        }

        return mutableLiveData;
    }

    public final Map<String, LandscapeMigrationTask.MigratedFile> getMigratedFiles() {
        return (Map<String, LandscapeMigrationTask.MigratedFile>) migratedFiles;
    }

    public final void setProgressViewState(MutableLiveData<LandscapeProgressState> viewState) {
        Intrinsics.checkParameterIsNotNull(viewState, "viewState");

        progressViewState = viewState;
    }

    public final void startMigration() {
        Log.debug("LandscapeMigrationController", "migrateToStorage", new Object[0]);
        // A second start while a task is still held fails here. The field is cleared only by the
        // finish listener or by cancelMigration.
        GeneralUtil.requireNull(migrationTask, "Ouch!");

        GeneralUtil.processWorkerTasks();

        MutableLiveData<LandscapeProgressState> mutableLiveData = progressViewState;

        if (mutableLiveData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
        }

        mutableLiveData.setValue(LandscapeProgressState.STARTED);


        LandscapeMigrationTask task = new LandscapeMigrationTask();

        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                this.onFinished((Event) event);
            }

            public void onFinished(Event it) {
                LandscapeMigrationController.access$getProgressViewState$p(LandscapeMigrationController.this).setValue(LandscapeProgressState.FINISHED);
                // The map is stored as the task returns it, replacing any result from an earlier
                // run.
                Map<String, LandscapeMigrationTask.MigratedFile> map = task.getMigratedFiles();
                Intrinsics.checkExpressionValueIsNotNull(map, "task.migratedFiles");
                LandscapeMigrationController.this.setMigratedFiles(map);
                LandscapeMigrationController.this.migrationTask = null;
                LandscapeMigrationController.this.migrationFinished.dispatch(null);
            }
        });
        // The task is stored before start, so a finish dispatched during start still leaves the
        // field cleared by the listener.
        this.migrationTask = task;
        task.start();
    }

    /**
     * Only cancels and drops the task. This method neither sets a progress state nor fires
     * migrationFinished.
     */
    public final void cancelMigration() {
        if (this.migrationTask != null) {
            LandscapeMigrationTask task = this.migrationTask;

            if (task != null) {
                Signal<Event> onFinishSignal = task.onFinishSignal;

                if (onFinishSignal != null) {
                    task.cancel();
                }
            }

            this.migrationTask = null;
        }
    }

    public final void setMigratedFiles(Map<String, ? extends LandscapeMigrationTask.MigratedFile> map) {
        Intrinsics.checkParameterIsNotNull(map, "<set-?>");

        this.migratedFiles = map;
    }
}
