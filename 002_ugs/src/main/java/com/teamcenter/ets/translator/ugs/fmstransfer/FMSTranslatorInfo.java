package com.teamcenter.ets.translator.ugs.fmstransfer;

/**
 * Contains static information about the File Management System (FMS) data transfer
 * translation service.
 */
public final class FMSTranslatorInfo
{
	public static final String PROVIDER_NAME = "SIEMENS";
	public static final String TRANSLATOR_NAME = "fmstransfer";

	public static final String NAME_VALUE_TRANSFER_VALUE = "transfer";
	public static final String NAME_VALUE_CLEANUP_VALUE = "cleanup";
	public static final String FMS_TRANSFER_SERVICE_NAME = "fmstransfer";
	public static final String FMS_CLEANUP_SERVICE_NAME = "fmscleanup";

	public static final String FMS_TRANSFER_TRANSFER_FILE_PREFIX = "fmstransfer";

	public static final String FMS_TRANSFER_INPUT_EXTENSION = ".fmst";
	public static final String FMS_TRANSFER_OUTPUT_EXTENSION = ".fmstransferred";
	public static final String NAME_VALUE_TICKET_NAME_PREFIX = "ticket";

    // Priority level used for all cleanup requests.
    public static final int CLEANUP_PRIORITY = 1;
    
    // Prefix that is expected on a successful result from either a translation or a cleanup
    public static final String SUCCESS_RESULT_PREFIX = "OK: ";
    
}
