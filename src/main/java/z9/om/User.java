package z9.om;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.cred.priv.AppPrivRole;

/**
 * A database user for HTTP Basic and OPC-UA logins. {@code passwordHash} is the lower-case hex SHA-256 of the
 * UTF-8 password. Table {@code AppUser}: USER is an SQL keyword.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Table(name = "AppUser")
@Proxy(lazy = false)
public class User {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	@Column(unique = true)
	private String username;
	private String passwordHash;
	private Boolean enabled;
	@ManyToOne
	private Account account;
	@Enumerated(EnumType.STRING)
	private AppPrivRole appPrivRole;

	public Integer getUnid(){
		return unid;
	}

	public String getUsername(){
		return username;
	}

	public String getPasswordHash(){
		return passwordHash;
	}

	public Boolean getEnabled(){
		return enabled;
	}

	public Account getAccount(){
		return account;
	}

	public AppPrivRole getAppPrivRole(){
		return appPrivRole;
	}
}
