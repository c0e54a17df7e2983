package com.teamcenter.ets.translator.ugs.fmstransfer;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.internal.strong.core.FileManagementService;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * TaskPrep Class implements the task preparation for the FMS transfer translator.
 */
public class TaskPrep extends DefaultTaskPrep
{
   /**
    * Message texts for every log line and exception below are looked up by key in this registry.
    */
   private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.fmstransfer.fmstransfer");
   private File stagingDir = null;

   /**
    * Prepare the task for the Translation Service
    */
   @Override
   public TranslationTask prepareTask() throws Exception 
   {
      // Any Throwable, including errors and runtime cast failures, is logged and rethrown wrapped
      // in a checked Exception, so a failed preparation always reaches the caller as an Exception.
      try {
         m_zTaskLogger.info(registry.getString("TaskPrep.banner"));
         
         // Must be set before processRequest, which creates the export file inside this directory.
         stagingDir = new File(stagingLoc);

         // Only the file name comes back, not its path; the file itself is created in the staging
         // directory.
         String exportFilename = processRequest();

         // Create the task object
         TranslationTask zTransTask = null;
         zTransTask = prepTransTask(zTransTask, null, null, exportFilename, true, true, ".fmstransferred", 0, null);

         // Add the reference id to the task
         zTransTask = addRefIdToTask(zTransTask, 0);
         
         m_zTaskLogger.info(registry.getString("TaskPrep.transferOK"));
         
         return(zTransTask);
      }
      catch (Throwable t) {
         t.printStackTrace();
         m_zTaskLogger.error(registry.getString("TaskPrep.transferThrowing") + t.getMessage());
         throw new Exception(t);
      }
   }
   
   /**
    * Determine the service name and then process the request.
    * Return the name of the export file.
    * @return the name of the export file
    * @throws Exception
    */
   private String processRequest() throws Exception
   {
      // Counts ticket entries actually written; a request that writes none fails below.
      int totalTransferFiles = 0;
      boolean isTransfer = true;
      
      // Get the primary objects
      ModelObject[] primary_objs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
      // Get the secondary objects
      ModelObject[] secondary_objs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();
      // Convert primary objects to imanFiles
      ImanFile[] primaryFiles = convertModelObjectArrayToImanFileArray(primary_objs);
      
      // Get the request type so we can see if it's transfer or cleanup
      String typeValue = request.getPropertyObject("type").getStringValue();

      String serviceName = null;
      
      m_zTaskLogger.info(registry.getString("TaskPrep.taskType") + typeValue);

      // Only "transfer" and "cleanup" are accepted; any other type, including null, fails before
      // an export file is created.
      if ("transfer".equals(typeValue)) {
         serviceName = "fmstransfer";
         isTransfer = true;
      }
      else if ("cleanup".equals(typeValue)) {
         serviceName = "fmscleanup";
         isTransfer = false;
      }
      else {
         throw new Exception(registry.getString("TaskPrep.badServiceName") 
                             + "{" + typeValue + "}");
      }
      
      m_zTaskLogger.info(registry.getString("TaskPrep.serviceName") + serviceName);

      // createTempFile always makes a new file with a unique name between the "fmstransfer" prefix
      // and the ".fmst" suffix, so two tasks in the same staging directory never overwrite each
      // other's file.
      File exportFile = File.createTempFile("fmstransfer", ".fmst", stagingDir);
      String exportFilename = exportFile.getCanonicalPath();
      String clippedExportFilename = exportFile.getName();
      
      m_zTaskLogger.info(registry.getString("TaskPrep.fileName") 
                         + "{" + exportFilename + "}");

      // Use an output stream writer to handle output to the file.
      OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(exportFile));
      try {
         // File layout: the first line is the service name, then one ticket per line; a transfer
         // writes a read ticket followed by its write ticket for each file, a cleanup writes one
         // ticket per file.
         writer.write(serviceName);
         writer.write("\n");
         
         if (isTransfer) {
            totalTransferFiles = processTransferRequest(primaryFiles, secondary_objs, writer);
         }
         else {
            totalTransferFiles = processCleanupRequest(primaryFiles, writer);
         }
      }
      finally {
         // The finally block closes the file even when ticket processing throws.
         writer.close();
      }
      
      // No files found to transfer.  Throw an exception so the job fails.
      if (totalTransferFiles <= 0) {
         throw new Exception(registry.getString("TaskPrep.noFiles"));
      }

      return(clippedExportFilename);
   }

   /**
    * Process the transfer request and write the read/write tickets.
    * @param initialPrimaryFiles
    * @param secondary_objs
    * @param writer
    * @return the number of files written
    * @throws Exception 
    */
   private int processTransferRequest(ImanFile[] initialPrimaryFiles, ModelObject[] secondary_objs, OutputStreamWriter writer) throws Exception
   {
      int totalTransferFiles = 0;
      ImanFile[] primaryFiles = null;
      
      // Create Connection and Services
      Connection connection = SoaHelper.getSoaConnection();
      FileManagementService fmSvc = FileManagementService.getService(connection);
      
      // Secondary objects are optional. When given, secondary i is paired with primary i.
      if ( (secondary_objs != null) && (secondary_objs.length != 0)) {
         // Verify secondary objects.  Secondary objects should be the reference Dataset objects
         m_zTaskLogger.info(registry.getString("TaskPrep.checkSecondaryObjects"));
         
         // Check for matching length of Primary Objects and Secondary Objects
         if (initialPrimaryFiles.length != secondary_objs.length) {
            m_zTaskLogger.info(registry.getString("TaskPrep.badSecondaryLength") 
                               + "{" + secondary_objs.length + "}" 
                               + "{" + initialPrimaryFiles.length + "}");
            // Positional pairing cannot be applied on a length mismatch, so nothing is filtered:
            // all primary files are transferred and the mismatch is only logged.
            primaryFiles = initialPrimaryFiles;
         }
         else {
            // Drops primaries whose secondary is not a Dataset, and throws if none remain.
            primaryFiles = checkDatasets(initialPrimaryFiles, secondary_objs);
         }
      }
      else {
         // No Datasets provided.
         primaryFiles = initialPrimaryFiles;
         m_zTaskLogger.info(registry.getString("TaskPrep.noSecondaryObjects"));
      }

      // Get the FMS file transfer readTickets/writeTickets
      FileManagement.GetFileTransferTicketsResponse soaResponse = fmSvc.getFileTransferTickets(primaryFiles);

      // Both ticket maps are keyed by the file object. An empty write map or unequal map sizes
      // fail the whole request before any ticket is written.
      if (soaResponse.writeTickets.size() <= 0) {
         // No file write tickets were received.
         throw new Exception(registry.getString("TaskPrep.noFiles"));
      }
      else if (soaResponse.writeTickets.size() != soaResponse.readTickets.size()) {
         // Not all write tickets had a matching read ticket.
         throw new Exception(registry.getString("TaskPrep.badTransferTicketCount") 
                             + "{" + soaResponse.writeTickets.size() + "}" 
                             + "{" + soaResponse.readTickets.size() + "}");
      }
      else {
         // For each write ticket found, write out the matched read/write tickets to be processed by the external service.
         for (Object fileObject : soaResponse.writeTickets.keySet()) {
            // A key whose read or write ticket is missing or empty is skipped and not counted, so
            // the total can be lower than the map size.
            if (writeTransferTickets(fileObject, soaResponse, writer)) {
               totalTransferFiles++;
            }
         }
         
         m_zTaskLogger.info(registry.getString("TaskPrep.transferCount") + "{" + totalTransferFiles + "}");
      }
      
      return(totalTransferFiles);
   }

   /**
    * Check the secondary object with the associated primary object.
    * @param initialPrimaryFiles
    * @param secondary_objs
    * @return the primary files that have a valid secondary object
    * @throws Exception 
    */
   private ImanFile[] checkDatasets(ImanFile[] initialPrimaryFiles, ModelObject[] secondary_objs) throws Exception
   {
      // Keeps input order. Example: three primaries whose secondaries are Dataset, null, Dataset
      // yield primaries 0 and 2.
      ImanFile[] primaryFiles;
      boolean secondaryValid = false;
      ArrayList<ImanFile> filesToTransfer = new ArrayList<ImanFile>();
      
      // Find the associated primary files that have valid secondary objects.
      for (int i = 0; i < initialPrimaryFiles.length; i++) {
         m_zTaskLogger.info(registry.getString("TaskPrep.checkSec")
                            + "{" + i + "}"
                            + "{" + initialPrimaryFiles[i].getUid() + "}");

         secondaryValid = checkSecondaryObject(initialPrimaryFiles[i], secondary_objs[i]);
         
         if (secondaryValid) {
            // Found a valid Dataset.  add the primary object to the list for processing.
            m_zTaskLogger.info(registry.getString("TaskPrep.secValid") + "{" + initialPrimaryFiles[i].getUid() + "}");
            filesToTransfer.add(initialPrimaryFiles[i]);
         }
         else {
            m_zTaskLogger.info(registry.getString("TaskPrep.badTransferDataset") + "{" + initialPrimaryFiles[i].getUid() + "}");
         }
      }
      
      // An empty result fails here instead of requesting tickets for no files.
      if (filesToTransfer.size() <= 0) {
         // No files found to transfer.  Throw an exception so the job fails.
         throw new Exception(registry.getString("TaskPrep.noFiles"));
      }
      
      primaryFiles = new ImanFile[filesToTransfer.size()];
      primaryFiles = filesToTransfer.toArray(primaryFiles);
      return primaryFiles;
   }

   /**
    * Check the secondary linked object for the primary file.  In this case, the secondary object is expected to be a Dataset object.
    * Returns true if the object is found.
    * 
    * @param primaryFile
    * @param secondaryObj
    * @return boolean, true if the Dataset is found.
    */
   private boolean checkSecondaryObject(ImanFile primaryFile, ModelObject secondaryObj)
   {
      Dataset secondaryDataset = null;
      
      // Cast the secondary object to a Dataset object.  If the object is null, no transfer will occur.
      if (secondaryObj == null) {
         m_zTaskLogger.info(registry.getString("TaskPrep.nullTransferDataset") + "{" + primaryFile.getUid() + "}" + ".");
      }
      else {
         // Try to cast the ModelObject to a Dataset object
         try {
            m_zTaskLogger.info(registry.getString("TaskPrep.specTransferDataset") + "{" + primaryFile.getUid() + "}" + ".");

            // An object that is not a Dataset throws ClassCastException, caught below, leaving
            // secondaryDataset null so the check returns false.
            secondaryDataset = (Dataset)secondaryObj;
         }
         catch (Exception e) {
            m_zTaskLogger.info(registry.getString("TaskPrep.specTransferDataset") 
                               + "{" + secondaryObj.getUid() + "}" 
                               + "{" + primaryFile.getUid() + "}");
         }
      }
      
      // True only for a non-null secondary that is a Dataset; the Dataset itself is not inspected
      // further.
      return (secondaryDataset != null);
   }

   /**
    * Write the Transfer Tickets.
    * @param fileObject
    * @param soaResponse
    * @param writer
    * @return true if both tickets were written
    * @throws Exception 
    */
   private boolean writeTransferTickets(Object fileObject, FileManagement.GetFileTransferTicketsResponse soaResponse, OutputStreamWriter writer) throws Exception
   {
      // Both lookups use the same key, so the read and write lines written for one file always
      // belong together.
      String readTicket = (String) soaResponse.readTickets.get(fileObject);
      String writeTicket = (String) soaResponse.writeTickets.get(fileObject);

      // The casts below expect the map keys to be ImanFile objects, as passed to
      // getFileTransferTickets.
      if ( (readTicket == null) || (readTicket.length() < 1) ) {
         // The readTicket associated with a write ticket should always exist.
         ImanFile file = (ImanFile)fileObject;
         m_zTaskLogger.error(registry.getString("TaskPrep.noReadTicket") + "{" + file.getUid() + "}");
         return false;
      }
      else if ( (writeTicket == null) || (writeTicket.length() < 1) ) {
         // The writeTicket associated with a readTicket should always exist.
         ImanFile file = (ImanFile)fileObject;
         m_zTaskLogger.error(registry.getString("TaskPrep.noWriteTicket") + "{" + file.getUid() + "}");
         return false;
      }
      else {
         // Write the found tickets out to the external file.
         writer.write(readTicket);
         writer.write("\n");
         writer.write(writeTicket);
         writer.write("\n");
         return true;
      }
   }
   
   /**
    * Process the cleanup request.  Each primary file
    * must have a matching cleanup ticket in the
    * translation arguments.
    * @param imanFiles
    * @param writer
    * @return the number of cleanup tickets written
    * @throws Exception 
    */
   private int processCleanupRequest(ModelObject[] imanFiles, OutputStreamWriter writer) throws Exception 
   {
      int totalCleanupFiles = 0;
      String cleanupTicket;
      // Get the parameters out of the request
      Map<String, String> transArgsProp = TranslationRequest.getTranslationArgs(request);
      // Cleanup tickets come only from the translation arguments, so a request without them cannot
      // proceed.
      if (transArgsProp == null) {
         m_zTaskLogger.error(registry.getString("TaskPrep.nullTransArgsMap"));
         throw new Exception(registry.getString("TaskPrep.nullTransArgsMap"));
      }
      else {
         // Get the FMS clean up tickets out of the request.  Each file has an associated ticket with it.
         ArrayList<String> ticketList = new ArrayList<String>();

         for (int index = 0; index < imanFiles.length; index++) {
            // Keys are zero-based: for 3 files the tickets are "ticket0", "ticket1" and "ticket2".
            String ticketKey = "ticket" + index;
            cleanupTicket = transArgsProp.get(ticketKey);
            
            m_zTaskLogger.info(registry.getString("TaskPrep.keyPrefix") + ticketKey);
            m_zTaskLogger.info(registry.getString("TaskPrep.valuePrefix") +  cleanupTicket);

            // A missing ticket is dropped and shortens the list; the count check below then
            // rejects the request, so a gap can never shift later tickets onto the wrong file.
            if (cleanupTicket != null) {
               ticketList.add(cleanupTicket);
            }
         }
         
         String[] cleanupTickets = new String[ticketList.size()];
         cleanupTickets = ticketList.toArray(cleanupTickets);
         
         if (cleanupTickets.length != imanFiles.length) {
            // There are not enough tickets for the number of imanFiles.       
            throw new Exception(registry.getString("TaskPrep.badCleanupCount") 
                                + "{" + imanFiles.length + "}"
                                + "{" + cleanupTickets.length + "}");
         }
         else {
            // Write out a cleanup ticket for each file.
            for (int i = 0; i < imanFiles.length; i++) {
               // Index i matches ticket i because the list has no gaps once the count check
               // passes. Each primary object is cast to ImanFile; an empty ticket is skipped and
               // not counted.
               if (writeCleanupTicket((ImanFile)imanFiles[i], cleanupTickets[i], writer)) {
                  totalCleanupFiles++;
               }
            }
            
            m_zTaskLogger.info(registry.getString("TaskPrep.cleanupCount") + totalCleanupFiles);
         }         
      }
      
      return(totalCleanupFiles);
   }

   /**
    * Write the cleanup request to the output file.
    * @param file
    * @param cleanupTicket
    * @param writer
    * @return true if the ticket was written
    * @throws Exception 
    */
   private boolean writeCleanupTicket(ImanFile file, String cleanupTicket, OutputStreamWriter writer) throws Exception
   {
      // Non-null but empty tickets can reach this point from the argument map; they are logged and
      // skipped.
      if ( (cleanupTicket == null) || (cleanupTicket.length() < 1) ) {
         // Each cleanup ticket should exist.
         m_zTaskLogger.error(registry.getString("TaskPrep.noCleanupTicket") + "{" + file.getUid() + "}");
         return false;
      }
      else {
         writer.write(cleanupTicket);
         writer.write("\n");
         return true;
      }
   }

   
   /**
    * Convert an array of ModelObjects to an array of ImanFiles
    * @param primary_objs
    * @return ImanFiles[]
    */
   private ImanFile[] convertModelObjectArrayToImanFileArray(ModelObject[] primary_objs)
   {
      ArrayList<ImanFile> fileList = new ArrayList<ImanFile>();
      
      // Every primary object must be an ImanFile; otherwise the cast throws ClassCastException,
      // which prepareTask wraps. A null array throws before the loop body runs.
      for (ModelObject mo : primary_objs) {
         fileList.add((ImanFile)mo);
      }
      
      ImanFile[] outFiles = new ImanFile[fileList.size()];
      outFiles = fileList.toArray(outFiles);
      
      return(outFiles);
   }
   
}
