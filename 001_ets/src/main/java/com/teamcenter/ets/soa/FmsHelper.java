/*
 * Uploads a local file into a Teamcenter volume through FMS. uploadFileToVolume asks the File
 * Management service for a write ticket for one binary file, registers that ticket with the FMS
 * wrapper, uploads the file and unregisters the ticket, then returns the ticket. A lazily created
 * singleton holds the service and the wrapper. Partial errors in the ticket response are turned
 * into exceptions, and the staging and lookup methods delegate to TeamcenterServerProxy.
 */
package com.teamcenter.ets.soa;

import com.teamcenter.services.internal.strong.core.FileManagementService;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement;
import com.teamcenter.soa.client.model.ErrorStack;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.internal.client.FMSWrapper;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public final class FmsHelper {
  // Logging Handler: ///////////////////////////////
  private IProcessLogger etsLogger =
    LoggerFactoryUtil.getDefaultProcessLogger();
  /////////////////////////////////////////////////
  
  private FMSWrapper fmsWrapper ; 
  private FileManagementService fmServ;
  
  private static FmsHelper singletonInstance = null; 

  @SuppressWarnings("deprecation")
  private FmsHelper() throws Exception {
    etsLogger.debugHigh("Trying to get File Management Service....");                    
    // The service is bound to the connection that is active when the helper is built; only
    // getInstance(true) rebinds it.
    fmServ = FileManagementService.getService(ConnectionManager.getActiveConnection());    

    etsLogger.debugHigh("Got File Management Service....");                    
    fmsWrapper = TeamcenterServerProxy.getInstance().getFmsWrapper();          
  }
  
  public static FmsHelper getInstance() throws Exception {
    // If the constructor throws, the field stays null and the next call tries again.
    if(singletonInstance == null) singletonInstance = new FmsHelper();
    return singletonInstance;
  }
 
  /**
   * Passing true always builds a new helper, replacing the cached service and wrapper.
   */
  public static FmsHelper getInstance(boolean reInitialize) throws Exception {
    if(singletonInstance == null || reInitialize){
      singletonInstance = new FmsHelper();
    }
    return singletonInstance;
  }


  public FileManagement.FileInfoTicket uploadFileToVolume(File fileToUpload, 
                                           String clientId, 
                                           String datasetType,
                                           String namedRef) throws Exception {                        
    final String filePath = fileToUpload.getPath();
    etsLogger.debug("ENTER uploadFileToVolume file path = " + filePath);
    String fileName = null;
    FileManagement.FileInfoTicket fileInfoWriteTicket = null;
    
    // Checked before a ticket is requested, so a missing file costs no server call.
    if ( !fileToUpload.exists() ) {
      throw new Exception( "File not found to upload " + filePath);
    }
    fileName = fileToUpload.getName(); // get the default name
    // The volume copy is requested under the file's local name.
    fileInfoWriteTicket = getFileTicketForUpload(fileName, //store with same name
                                                 datasetType, 
                                                 namedRef,  
                                                 clientId);
    try{
      // A null ticket means the server returned no ticket for the file; the upload is then skipped
      // and null is returned.
      if ( fileInfoWriteTicket != null ) {              
        // The id returned here names the registered ticket for both the upload and the unregister
        // call.
        final String fileUid = fmsWrapper.RegisterTicket(fileInfoWriteTicket.ticket);
        try{
          etsLogger.debug("fileInfoWriteTicket: " + fileInfoWriteTicket.ticket);
          etsLogger.debug("Invoke " + 
              "fmsWrapper.uploadFileToPlm ( fileUid:" + fileUid + " ,filePath:" + 
              filePath + ")");
            
          //Volume Data Storage:        
          final String volumeId = fmsWrapper.uploadFileToPlm( fileUid,
                                                              null,
                                                              null,
                                                              filePath);
          etsLogger.debug("Uploaded to volume id: " + volumeId);
        } finally {
          // The finally unregisters the ticket even when the upload throws.
          fmsWrapper.UnRegisterTicket(fileUid);
        }
      }      
    } catch (Exception zEx){
      // Only logs and rethrows; the exception reaches the caller unchanged.
      etsLogger.debug("Exception: "+ zEx.getMessage());
      throw zEx;
    }
    etsLogger.debug("EXIT uploadFileToVolume");
    return fileInfoWriteTicket;  
  }
  

  private FileManagement.FileInfoTicket getFileTicketForUpload( String fileName,
                                                 String datasetType,
                                                 String namedRef,
                                                 String clientId ) throws Exception {    
    etsLogger.debug("Enter getFileTicketForUpload file = " + fileName);
    final FileManagement.FileInfo[] fileInfos = new FileManagement.FileInfo[1];
    final FileManagement.FileInfo fileInfo = new FileManagement.FileInfo();

    // The same clientId tags both the file entry and the ticket request.
    fileInfo.clientFileId = clientId;
    fileInfo.fileName = fileName;
    fileInfo.refName = namedRef;
    fileInfo.isText = false ;//for binary files
   
    fileInfos[0] = fileInfo;

    final FileManagement.WriteTicketsInput writeTicketInfo = new FileManagement.WriteTicketsInput();
    writeTicketInfo.clientId = clientId;
    writeTicketInfo.datasetTypeName = datasetType;
    // One write-ticket request is sent with a single FileInfo entry.
    writeTicketInfo.version = 1;
    writeTicketInfo.fileInfos = fileInfos;

    etsLogger.debug("Prepare file for upload ...");
    final FileManagement.WriteTicketsInput[] writeTicketInputs = new FileManagement.WriteTicketsInput[1];
    writeTicketInputs[0] = writeTicketInfo;
    
    final FileManagement.FileTicketsResponse fileticketsresponse =
      fmServ.getWriteTickets(writeTicketInputs);    
    
    // Any partial error throws here, before the tickets map is read.
    checkPartialErrrors(fileticketsresponse.serviceData);
    
    final Map<?, ?> ticketsmap = fileticketsresponse.tickets;
    final Iterator<?> keyValuePairs = ticketsmap.entrySet().iterator();
    // Only the first map entry is read, matching the single request sent; next() throws
    // NoSuchElementException if the map is empty.
    final Map.Entry<?,?> entry = (Map.Entry<?,?>) keyValuePairs.next();
    final FileManagement.FileInfoTicket[] fileInfoTickets =
      (FileManagement.FileInfoTicket[]) entry.getValue();
    FileManagement.FileInfoTicket fileInfoTicket = null;
    // Falls through to null when the entry has no tickets, which uploadFileToVolume treats as
    // nothing to upload.
    if ( fileInfoTickets != null && fileInfoTickets.length != 0 ) {
      fileInfoTicket = fileInfoTickets[0];      
    }
    etsLogger.debug("Exit getFileTicketForUpload");
    return fileInfoTicket;
  }

 
  
  
  public File getFileToStaging(ImanFile zFile, String scStagingDir) throws Exception{
    return TeamcenterServerProxy.getInstance().getFileToStaging(zFile, scStagingDir);
  }
  
  public ImanFile getImanFile(String scFilePath) throws Exception{
    return TeamcenterServerProxy.getInstance().getImanFile(scFilePath);
  }
  /**
   * checkPartialErrrors
   * 
   * @param zServiceData
   */
  private void checkPartialErrrors(ServiceData zServiceData) throws Exception{
    // Only the first error stack is reported, using its first code and its messages. The switch
    // has only a default branch, so every code throws.
    if (zServiceData.sizeOfPartialErrors() > 0) {
      etsLogger.debugHigh("[checkPartialErrrors] "+zServiceData.sizeOfPartialErrors()+" errors were found.");
      
      ErrorStack errorStack = zServiceData.getPartialError(0);
      int partialErrorCode = errorStack.getCodes()[0];
      etsLogger.debugHigh("Error code is " + partialErrorCode);
      
      switch(partialErrorCode){
        default:
          String scErrorMsg = "SOA Partial Error received: " + 
            Arrays.toString(zServiceData.getPartialError(0).getMessages());
          etsLogger.error(scErrorMsg);
          throw new Exception(scErrorMsg);
      }
    } 
  }

  
}
