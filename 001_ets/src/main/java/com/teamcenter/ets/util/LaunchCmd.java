package com.teamcenter.ets.util;

import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class LaunchCmd 
{
	private IProcessLogger m_zTSLogger = LoggerFactoryUtil.getDefaultProcessLogger();

	/**
	 * This API launches a command to run on the local machine on a separate
	 * process. It redirects the standard out and error streams to the logger.
	 * 
	 * @param scCmd
	 *            The command line string to be executed.
	 * @param scPrefix
	 *            The string to prepend to each line of output captured from the
	 *            process before it is logged.
	 * @throws java.io.IOException
	 */
	public void launch(
		String scCmd,
		String	scPrefix) throws IOException
	{
		launch(scCmd, null, null, scPrefix);
	}

	/**
	 * This API launches a command to run on the local machine on a separate
	 * process. It redirects the standard out and error streams to the logger.
	 * 
	 * @param scCmd
	 *            The command line string to be executed.
	 * @param ascEnvParam
	 *            The environment. Can be null.
	 * @param zWorkDir
	 *            The working directory. Can be null.
	 * @param scPrefix
	 *            The string to prepend to each line of output captured from the
	 *            process before it is logged.
	 * @throws java.io.IOException
	 */
	public void launch(
		String			scCmd,
		String[]			ascEnvParam,
		File				zWorkDir,
		String				scPrefix) throws IOException
	{
		// Use the main process logger for the output of the process.
		m_zTSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
		Process zProcess = Runtime.getRuntime().exec(scCmd, ascEnvParam, zWorkDir);

		if(scPrefix == null)
		{
			scPrefix = "";
		}

		BufferedReader zStdInputStream = new BufferedReader(new InputStreamReader(zProcess.getInputStream()));
		ReadStream	zReadInputStream = new ReadStream(zStdInputStream, scPrefix);
		zReadInputStream.start();
		
		BufferedReader zStdErrorStream = new BufferedReader(new InputStreamReader(zProcess.getErrorStream()));
		ReadStream	zReadErrorStream = new ReadStream(zStdErrorStream, scPrefix);
		zReadErrorStream.start();
	}
	
	private class ReadStream extends Thread
	{
		private BufferedReader	m_zStdStream;
		private String			m_scPrefix;
		
		public ReadStream(BufferedReader zStdStream, String scPrefix)
		{
			m_zStdStream = zStdStream;
			m_scPrefix = scPrefix;
		}
		
		@Override
		public void run()
		{
			String s;
			try
			{
			    while ((s = m_zStdStream.readLine()) != null)
			    {
			    	m_zTSLogger.info(m_scPrefix + s);
			    }
			}
			catch (IOException zExcept)
			{
				m_zTSLogger.error("IOException occured during reading of Stream of Translator" + zExcept);
			}
			finally
			{
				try
				{
					m_zStdStream.close();
				}
				catch (IOException zExcept)
				{
					m_zTSLogger.error("IOException occured during closing of Stream of Translator." + zExcept);
				}
			}
		}
	}
}
