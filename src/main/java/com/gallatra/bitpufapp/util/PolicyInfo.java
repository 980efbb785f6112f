/*
 * Immutable holder for three strings (a policy, its signature and credentials), set once in the
 * constructor and read through getters.
 */
package com.gallatra.bitpufapp.util;

public class PolicyInfo {
	final String m_policy
			,m_signature
			,m_credentials
			;

	public PolicyInfo(String policy, String signature, String credentials) {
		m_policy = policy;
		m_signature = signature;
		m_credentials = credentials;
	}

	public String getPolicy() {
		return m_policy;
	}

	public String getSignature() {
		return m_signature;
	}

	public String getCredentials() {
		return m_credentials;
	}
}
