/*
 * Builds the daemon's single Hibernate SessionFactory from the DbConfig connection settings and a
 * fixed list of mapped entity classes, then wraps it in an ObjectModel. With hbm2ddl set to
 * update, building the factory brings the tables in line with those classes. Z9Daemon creates this
 * object in start and closes it last in stop. DbFacade and Z9DaemonGlobals open their sessions
 * from this factory.
 */
package z9.db;

import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import z9.config.DbConfig;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;
import z9.om.ThreatLvl;
import z9.om.User;
import z9.om.dev.Dev;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ExternalSystemDev;
import z9.om.dev.types.Sensor;
import z9.om.evt.Evt;
import z9.om.externalsync.CapExternalSync;
import z9.om.externalsync.EventBridgeExternalSync;
import z9.om.externalsync.ExternalSync;
import z9.om.externalsync.SparkplugExternalSync;
import z9.om.externalsync.SplunkHecExternalSync;
import z9.om.externalsync.WebHookExternalSync;
import z9.om.history.Acquisition;
import z9.om.history.DataPoint;
import z9.om.loc.Loc;
import z9.om.sync.SyncEvt;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Owns the Hibernate SessionFactory over the daemon's database; the schema follows the mapped classes.
 */
@Obfuscate
public class DbMgr {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DbMgr.class, "z9.db", "DbMgr");

	/**
	 * A class missing from this list is not mapped, so Hibernate makes no table for it and queries
	 * on it fail.
	 */
	private static final Class<?>[] MAPPED_CLASSES = {
			DbChange.class,
			Account.class, Node.class, Partition.class, ThreatLvl.class, User.class, Loc.class,
			Dev.class, Sensor.class, Controller.class, ExternalSystemDev.class, DevStateRecord.class,
			Evt.class, SyncEvt.class, Acquisition.class, DataPoint.class,
			ExternalSync.class, CapExternalSync.class, SplunkHecExternalSync.class, EventBridgeExternalSync.class,
			WebHookExternalSync.class, SparkplugExternalSync.class,
	};

	private final SessionFactory sessionFactory;
	private final ObjectModel objectModel;

	public DbMgr(DbConfig dbConfig) {
		// Null user or password become "" because Properties, which holds these settings, rejects
		// null values. The dialect is fixed to H2 whatever the URL names, and "update" adds
		// missing tables and columns without dropping any.
		Configuration configuration = new Configuration()
				.setProperty("hibernate.connection.url", dbConfig.getJdbcUrl())
				.setProperty("hibernate.connection.username", dbConfig.getUser() == null ? "" : dbConfig.getUser())
				.setProperty("hibernate.connection.password", dbConfig.getPassword() == null ? "" : dbConfig.getPassword())
				.setProperty("hibernate.connection.pool_size", "20")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "update");
		for (Class<?> clazz : MAPPED_CLASSES)
			configuration.addAnnotatedClass(clazz);
		// Connects and updates the schema here, so a bad URL or bad credentials throw from the
		// constructor.
		sessionFactory = configuration.buildSessionFactory();
		// Built after the factory, which it takes as its argument.
		objectModel = new ObjectModel(sessionFactory);
		logger.info("Opened database " + dbConfig.getJdbcUrl());
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public ObjectModel getObjectModel() {
		return objectModel;
	}

	/**
	 * After this the factory opens no more sessions; Z9Daemon calls it only once the drivers have
	 * been joined.
	 */
	public void close() {
		sessionFactory.close();
	}
}
