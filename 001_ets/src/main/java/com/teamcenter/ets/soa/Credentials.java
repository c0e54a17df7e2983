/*
 * Supplies fixed login tokens to the SOA client's credential callbacks. Both getCredentials
 * overloads return the same five values in the order user, password, group, role, discriminator,
 * whichever exception triggered the request. The setters change what later requests receive.
 */
package com.teamcenter.ets.soa;

import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidCredentialsException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidUserException;
import com.teamcenter.soa.client.CredentialManager;

public class Credentials implements CredentialManager{
  private String m_name;
  private String m_password;
  /**
   * The group, role and discriminator defaults apply only to the no-argument constructor; the
   * five-argument constructor overwrites all of them.
   */
  private String m_group = "dba";
  private String m_role = "DBA";
  private String m_discriminator = "DispatcherClient";
  public Credentials() {
  }
  public Credentials(String user, String password, String group, String role, String discriminator) {
      super();
      this.m_name = user;
      this.m_password = password;
      this.m_group = group;
      this.m_role = role;
      this.m_discriminator = discriminator;
  }
 
  public int getCredentialType() {
      return 2;
  }
 
  public String[] getCredentials(InvalidCredentialsException e) {
      String[] tokens = { this.m_name, this.m_password, this.m_group, this.m_role,
              this.m_discriminator };
      return tokens;
  }
 
  public String[] getCredentials(InvalidUserException e) {
      String[] tokens = { this.m_name, this.m_password, this.m_group, this.m_role,
              this.m_discriminator };
      return tokens;
  }
 
  public void setUserPassword(String user, String password, String discriminator) {
      this.m_name = user;
      this.m_password = password;
      m_discriminator = discriminator;
  }
 
  public void setGroupRole(String group, String role) {
      this.m_group = group;
      this.m_role = role;
  }
}
