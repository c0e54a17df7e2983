/*
 * Holds a flat array of status entries and an overall total, and renders them as text, one line
 * per group of three entries.
 */
package com.teamcenter.ets.util.history;

import java.io.Serializable;

public class OverallHistoryInfo implements Serializable
{
  private static OverallHistoryInfo m_zOverallHistoryInfo;
  /**
   * Read in groups of three, where the third value of each group is printed with a percent sign.
   */
  private String[] m_ascStatus;
  private int m_iOverallTotal;
  
	public void init(String[] ascStatus, int iOverallTotal) {
		m_ascStatus = ascStatus;
		m_iOverallTotal = iOverallTotal;
	}
  
	public String[] getOverallStatus() 
	{
		return m_ascStatus;	
	}
	
	public int getOverallTotal() 
	{
	    return m_iOverallTotal;	
	}
  
	public String printOverallHistoryInfo() 
	{
		StringBuffer scBuffer = new StringBuffer(256);

		// The array length must be a multiple of three; six entries, for example, print two lines.
		for (int i = 0; i < m_ascStatus.length; i += 3) 
		{
	      scBuffer.append(
	    		  "\n" +
	    		  m_ascStatus[i] + ", " +
	    		  m_ascStatus[i + 1] + ", " +
	    		  m_ascStatus[i + 2] + "%");
	    }
		scBuffer.append("\nOverall Total: " + this.getOverallTotal());
		return scBuffer.toString();
	}
	
	@Override
	public String toString() {
		return printOverallHistoryInfo();
	}
}
