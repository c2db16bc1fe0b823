package z9.opcua;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.ValueRanks;
import org.eclipse.milo.opcua.sdk.core.nodes.VariableNode;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices;
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.delegates.AttributeDelegate;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.hibernate.Session;
import org.hibernate.query.Query;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.obfuscation.Obfuscate;
import z9.om.dev.state.DevAspect;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * OPC-UA namespace for the Z9 daemon. Exposes read-only point nodes under an
 * {@code ObjectsFolder/Z9Points/} subtree, grouped in one folder per account.
 *
 * The address space is derived from the Acquisition rows at startup. Each
 * point's Value is read live from the latest DataPoint row through an
 * {@link AttributeDelegate}. Browsing and value reads are restricted to the
 * account of the session's {@link Z9OpcUaIdentity}, if it has one; an
 * anonymous session sees only the points of no account.
 */
@Obfuscate
public class Z9OpcUaNamespace extends ManagedNamespaceWithLifecycle {

    /**
     * Clients resolve this URI to a namespace index, so changing it moves every node id built by
     * newNodeId.
     */
    public static final String NAMESPACE_URI = "urn:z9security:opcua";
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            Z9OpcUaNamespace.class, "z9.opcua", "Z9OpcUaNamespace");

    private final Z9DaemonGlobals daemonGlobals;
    private final DbFacade dbFacade;
    /**
     * Owning account of each folder and point node. Nodes not in this map have no account and are
     * visible to every session. It is written only while the address space is built.
     */
    private final Map<NodeId, Integer> nodeAccount = new HashMap<>();

    public Z9OpcUaNamespace(
            final @NonNull OpcUaServer server,
            final @NonNull Z9DaemonGlobals daemonGlobals,
            final @NonNull DbFacade dbFacade) {
        super(server, NAMESPACE_URI);
        this.daemonGlobals = daemonGlobals;
        this.dbFacade = dbFacade;
        // The tree is built as a lifecycle startup task, after the namespace is registered, not in
        // the constructor.
        getLifecycleManager().addStartupTask(this::buildAddressSpace);
    }

    // Data item and monitoring callbacks are no-ops.
    public void onDataItemsCreated(final @NonNull List<DataItem> dataItems) {}
    public void onDataItemsModified(final @NonNull List<DataItem> dataItems) {}
    public void onDataItemsDeleted(final @NonNull List<DataItem> dataItems) {}
    public void onMonitoringModeChanged(final @NonNull List<MonitoredItem> monitoredItems) {}

    /**
     * Build the {@code ObjectsFolder/Z9Points/} subtree at startup time.
     *
     * Registers one Double Value node per distinct (account, device, aspect)
     * taken from the Acquisition rows, under a folder per account. The
     * initial Value content is a placeholder; reads go through the installed
     * AttributeDelegate.
     */
    private void buildAddressSpace() {
        final UaFolderNode root = new UaFolderNode(
                getNodeContext(),
                newNodeId("Z9Points"),
                newQualifiedName("Z9Points"),
                LocalizedText.english("Z9Points"));
        getNodeManager().addNode(root);
        // This is an inverse Organizes reference, so ObjectsFolder organizes Z9Points and browsing
        // from Objects reaches it.
        root.addReference(new Reference(
                root.getNodeId(),
                Identifiers.Organizes,
                Identifiers.ObjectsFolder.expanded(),
                false));

        final Map<Integer, UaFolderNode> accountFolders = new HashMap<>();

        // The session is closed in finally, even if the query or node creation throws.
        final Session session = dbFacade.openSession();
        try {
            // Distinct (account, device, device name, aspect) tuples.
            // Acquisitions without an account go under a shared folder
            // so they still show up in OPC-UA browse.
            final List<Object[]> points = session.createQuery(
                    "select distinct a.evtAccountRef.unid, a.evtDevRef.unid, a.evtDevRef.name, a.devAspect "
                  + "from Acquisition a "
                  + "order by a.evtAccountRef.unid asc, a.evtDevRef.unid asc").list();

            for (final Object[] p : points) {
                // Ids are read through Number so an Integer or a Long column value both convert.
                final Integer accountUnid = (p[0] == null) ? null : ((Number) p[0]).intValue();
                final int devUnid = ((Number) p[1]).intValue();
                final String devName = (String) p[2];
                final DevAspect aspect = (DevAspect) p[3];
                final UaFolderNode accountFolder = accountFolder(root, accountFolders, accountUnid);
                addPointNode(accountFolder, accountUnid, devUnid, devName, aspect);
            }
        } finally {
            dbFacade.closeSession(session);
        }
        // The count covers only nodes with an account; no-account folders and points are not in
        // nodeAccount.
        logger.info("OPC-UA address space built: " + nodeAccount.size() + " account-scoped node(s)");
    }

    /**
     * Returns the folder of the account, creating, registering and linking it under root on first
     * use.
     */
    @NonNull
    private UaFolderNode accountFolder(
            final @NonNull UaFolderNode root,
            final @NonNull Map<Integer, UaFolderNode> folders,
            final @CheckForNull Integer accountUnid) {
        // All no-account rows share one folder, stored under key -1.
        final Integer key = (accountUnid == null) ? Integer.valueOf(-1) : accountUnid;
        UaFolderNode folder = folders.get(key);
        if (folder != null) {
            return folder;
        }
        final String idStr = (accountUnid == null) ? "account/none" : "account/" + accountUnid;
        final String dis = (accountUnid == null) ? "Node" : "Account " + accountUnid;
        folder = new UaFolderNode(
                getNodeContext(),
                newNodeId(idStr),
                newQualifiedName(dis),
                LocalizedText.english(dis));
        getNodeManager().addNode(folder);
        root.addOrganizes(folder);
        if (accountUnid != null) {
            // The no-account folder is left out of nodeAccount, so browse shows it to every
            // session.
            nodeAccount.put(folder.getNodeId(), accountUnid);
        }
        folders.put(key, folder);
        return folder;
    }

    private void addPointNode(
            final @NonNull UaFolderNode accountFolder,
            final @CheckForNull Integer accountUnid,
            final int devUnid,
            final @CheckForNull String devName,
            final @NonNull DevAspect aspect) {
        // An unnamed device falls back to its unid, e.g. devUnid 42 gives "dev42 " followed by the
        // aspect name.
        final String dis = ((devName != null && !devName.isEmpty())
                ? devName : "dev" + devUnid) + " " + aspect.name();
        // The id uses aspect.name(), so renaming a DevAspect constant changes node ids, e.g.
        // "point/7/42/<aspect>" or "point/none/42/<aspect>".
        final String idStr = "point/" + (accountUnid == null ? "none" : accountUnid)
                + "/" + devUnid + "/" + aspect.name();
        final UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                .setNodeId(newNodeId(idStr))
                .setBrowseName(newQualifiedName(dis))
                .setDisplayName(LocalizedText.english(dis))
                .setDataType(Identifiers.Double)
                .setValueRank(ValueRanks.Scalar)
                .setAccessLevel(AccessLevel.READ_ONLY)
                .setUserAccessLevel(AccessLevel.READ_ONLY)
                .build();
        // Placeholder; value reads go through the attribute delegate below.
        node.setValue(new DataValue(new Variant(0d)));

        // Every Value read runs a database query for this device, aspect and account, captured
        // here.
        node.setAttributeDelegate(new AttributeDelegate() {
            @Override
            public DataValue getValue(final AttributeContext context, final VariableNode n) throws UaException {
                // Per-tag tenant gate: only sessions of the owning account may
                // read the value; sessions of a user without an account are not
                // restricted, anonymous sessions read no account's points.
                if (hiddenFrom(context.getSession(), accountUnid)) {
                    // Throwing fails the read with this status instead of returning a value.
                    throw new UaException(StatusCodes.Bad_UserAccessDenied);
                }
                return liveValue(devUnid, aspect, accountUnid);
            }
        });

        getNodeManager().addNode(node);
        accountFolder.addOrganizes(node);
        if (accountUnid != null) {
            nodeAccount.put(node.getNodeId(), accountUnid);
        }
    }

    // ============================================================
    // Browse interception -- filter by tag ownership
    // ============================================================

    @Override
    public void browse(
            final ViewServices.BrowseContext context,
            final ViewDescription view,
            final NodeId nodeId) {
        // Browse and getReferences share one filter, so both show the same nodes.
        context.success(filteredReferences(context.getSession(), nodeId));
    }

    @Override
    public void getReferences(
            final ViewServices.BrowseContext context,
            final ViewDescription view,
            final NodeId nodeId) {
        context.success(filteredReferences(context.getSession(), nodeId));
    }

    @NonNull
    private List<Reference> filteredReferences(
            final @NonNull Optional<org.eclipse.milo.opcua.sdk.server.Session> session,
            final @NonNull NodeId nodeId) {
        final List<Reference> references = getNodeManager().getReferences(nodeId);
        final List<Reference> visible = new ArrayList<>();
        for (final Reference r : references) {
            // A target whose namespace is not in the table, or that is not in nodeAccount, gets no
            // account and stays visible.
            final Optional<NodeId> target = r.getTargetNodeId().toNodeId(getServer().getNamespaceTable());
            final Integer targetAccount = target
                    .map(nodeAccount::get)
                    .orElse(null);
            if (hiddenFrom(session, targetAccount)) {
                continue;
            }
            visible.add(r);
        }
        return visible;
    }

    @CheckForNull
    private static Integer sessionAccount(
            final @NonNull Optional<org.eclipse.milo.opcua.sdk.server.Session> session) {
        // With no session there is no account.
        if (!session.isPresent()) {
            return null;
        }
        final Object identity = session.get().getIdentityObject();
        if (identity instanceof Z9OpcUaIdentity) {
            return ((Z9OpcUaIdentity) identity).getAccountUnid();
        }
        return null;
    }

    /**
     * Whether a node of the account is hidden from the session: it has an account, and the
     * session is anonymous or has another account.
     */
    private static boolean hiddenFrom(
            final @NonNull Optional<org.eclipse.milo.opcua.sdk.server.Session> session,
            final @CheckForNull Integer account) {
        if (account == null) {
            return false;
        }
        final Integer sessionAccount = sessionAccount(session);
        // Cases: a node with no account is visible; the same account is visible; another account
        // is hidden; with no session account, only an anonymous session is hidden.
        return sessionAccount == null ? isAnonymous(session) : !sessionAccount.equals(account);
    }

    private static boolean isAnonymous(
            final @NonNull Optional<org.eclipse.milo.opcua.sdk.server.Session> session) {
        // An empty Optional does not count as anonymous.
        return session.isPresent() && session.get().getTokenType() == UserTokenType.Anonymous;
    }

    // ============================================================
    // Live value -- latest DataPoint row for this (device, aspect)
    // ============================================================

    /**
     * Query the most recent DataPoint row for the device and aspect,
     * restricted to the account when one is given. Returns Bad_NoData when
     * there is no value and Bad_InternalError when the query fails.
     */
    @NonNull
    private DataValue liveValue(
            final int devUnid,
            final @NonNull DevAspect aspect,
            final @CheckForNull Integer accountUnid) {
        final Session session = dbFacade.openSession();
        try {
            // The acct clause and its parameter at the setParameter call below must appear
            // together; Hibernate rejects a parameter name the query lacks. Sorting by hwTime desc
            // and keeping one row yields the latest point.
            final Query<?> q = session.createQuery(
                    "select dp.hwTime, dp.cookedValue "
                  + "from DataPoint dp "
                  + "where dp.acquisition.evtDevRef.unid = :dev "
                  + "and dp.acquisition.devAspect = :aspect"
                  + (accountUnid == null ? "" : " and dp.acquisition.evtAccountRef.unid = :acct")
                  + " order by dp.hwTime desc")
                    .setParameter("dev", devUnid)
                    .setParameter("aspect", aspect)
                    .setMaxResults(1);
            if (accountUnid != null) {
                q.setParameter("acct", accountUnid);
            }
            final List<Object[]> list = (List<Object[]>) q.list();
            // A row with a null cooked value reads as no data, the same as no row.
            if (list.isEmpty() || list.get(0)[1] == null) {
                return new DataValue(new Variant(null), new StatusCode(StatusCodes.Bad_NoData));
            }
            final Date ts = (Date) list.get(0)[0];
            final BigDecimal cooked = (BigDecimal) list.get(0)[1];
            return new DataValue(
                    new Variant(cooked.doubleValue()),
                    StatusCode.GOOD,
                    (ts == null) ? DateTime.now() : new DateTime(ts));
        } catch (final RuntimeException e) {
            logger.warn("liveValue failed for dev " + devUnid, e);
            return new DataValue(new Variant(null), new StatusCode(StatusCodes.Bad_InternalError));
        } finally {
            dbFacade.closeSession(session);
        }
    }

}
