package com.teamcenter.ets;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.util.List;

/** Task preparers and database operations that the tests register as translators. */
public class TestPlugins
{
    /** Stages the first file of the primary dataset and asks for a ".jt" result of it. */
    public static class StageTaskPrep extends DefaultTaskPrep
    {
        @Override
        public TranslationTask prepareTask() throws Exception
        {
            // Both reference lists are loaded before they are read below.
            SoaHelper.getProperties(request, new String[] { "primaryObjects", "secondaryObjects" });
            // This assumes the first primary is a Dataset and the first secondary an ItemRevision.
            // Another class throws ClassCastException, and an empty list throws
            // ArrayIndexOutOfBoundsException.
            Dataset zDataset = (Dataset) request.getPropertyObject("primaryObjects").getModelObjectArrayValue()[0];
            ModelObject zRev = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue()[0];
            SoaHelper.getProperties(zDataset, "ref_list");
            // Only the first file in ref_list is copied to the staging location.
            File zFile = TranslationRequest.getFileToStaging((ImanFile) zDataset.get_ref_list()[0], stagingLoc);
            // The task asks for a ".jt" result named after the staged file, e.g. part1.jt, and
            // gets ref id 0.
            return addRefIdToTask(prepTransTask(null, zDataset, (ItemRevision) zRev, zFile.getName(), true, true, ".jt", 0, null), 0);
        }
    }

    /** Names a source file that it does not stage. */
    public static class MissingFileTaskPrep extends DefaultTaskPrep
    {
        @Override
        public TranslationTask prepareTask() throws Exception
        {
            // Nothing is staged, so the task fails, and "missing.prt" appears in its task log.
            return addRefIdToTask(prepTransTask(null, null, null, "missing.prt", false, false, null, 0, null), 0);
        }
    }

    /** Finds nothing to translate. */
    public static class EmptyTaskPrep extends DefaultTaskPrep
    {
        @Override
        public TranslationTask prepareTask() throws Exception
        {
            // A task with nothing in it makes the request end NO_TRANS.
            return new TranslationTask();
        }
    }

    /** Finds nothing to translate after a few seconds. */
    public static class SlowTaskPrep extends EmptyTaskPrep
    {
        @Override
        public TranslationTask prepareTask() throws Exception
        {
            // The 4 s keeps the request in PREPARING long enough for the service to be stopped
            // meanwhile.
            Thread.sleep(4000);
            return super.prepareTask();
        }
    }

    /** Is superseded by a new request of service "empty" for the same objects. */
    public static class SupersededTaskPrep extends EmptyTaskPrep
    {
        @Override
        public TranslationTask prepareTask() throws Exception
        {
            // The flag is set before returning the empty task, so the request ends SUPERSEDED
            // instead of NO_TRANS.
            isSuperseded = true;
            return super.prepareTask();
        }

        @Override
        public void createSuccessorTranslationRequests() throws Exception
        {
            SoaHelper.getProperties(request, new String[] { "primaryObjects", "secondaryObjects" });
            // The successor has the same primary and secondary objects, service "empty" and
            // priority 2.
            TranslationRequest.create(request.getPropertyObject("primaryObjects").getModelObjectArrayValue(),
                request.getPropertyObject("secondaryObjects").getModelObjectArrayValue(), "SIEMENS", "empty", 2,
                null, 0, null, null, null, null);
        }
    }

    /** Finds its request deleted by someone else while it prepares. */
    public static class DeletedTaskPrep extends DefaultTaskPrep
    {
        @Override
        public TranslationTask prepareTask() throws Exception
        {
            // The request is deleted before preparing, so the DC can no longer update its state.
            SoaHelper.delete(new ModelObject[] { request });
            return super.prepareTask();
        }
    }

    /** Fails to prepare. */
    public static class FailingTaskPrep extends DefaultTaskPrep
    {
        @Override
        public TranslationTask prepareTask() throws Exception
        {
            throw new Exception("test preparer failed");
        }
    }

    /** Loads the ".jt" results into a DirectModel dataset related to the item revision. */
    public static class JtDatabaseOperation extends DefaultDatabaseOperation
    {
        @Override
        protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception
        {
            // The result files from m_scResultDir become a DirectModel dataset with reference
            // JTPART. That dataset is related to the item revision by IMAN_Rendering.
            zDtSetHelper.createInsertDataset(sourceItemRev, sourceDataset, "DirectModel", "IMAN_Rendering", "JTPART",
                m_scResultDir, zFileList, false);
        }
    }

    /** Fails to load. */
    public static class FailingDatabaseOperation extends DefaultDatabaseOperation
    {
        @Override
        protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception
        {
            throw new Exception("test loader failed");
        }
    }
}
