package z9.haystack;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.json.JSONArray;
import org.json.JSONObject;

import z9.config.WebServerConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.obfuscation.Obfuscate;
import z9.om.Units;
import z9.om.dev.AnalogSensorRange;
import z9.om.dev.Dev;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.state.ValueQuality;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Sensor;
import z9.om.evt.EvtAccountRef;
import z9.om.loc.Loc;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;

/**
 * Haystack 3.0 HTTP servlet exposing sites, equipment, points, and historical data
 * as Project Haystack tagged entities.
 *
 * <p>
 * Mounted at <code>/haystack/*</code>; opNames: about, ops, formats, read, nav, hisRead.
 *
 * <p>
 * <b>Auth</b>: delegates to {@link WebAppRestrictionEnforcer#getWebAppAuthenticatedUser}.
 *
 * <p>
 * <b>Scoping</b>: when the authenticated user has an account, its unid
 * ({@code user.getEvtAccountRef().getUnid()}) is pushed into every query via
 * {@link #acctClause}.
 */
@Obfuscate
public class HaystackServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(HaystackServlet.class,
            "z9.haystack", "HaystackServlet");


    /**
     * URL path segment under which this servlet is mounted.
     */
    public static final String PATH = "haystack";

    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";


    /**
     * Prefix applied to a Haystack point id built from an (unid, aspect) pair.
     */
    private static final String POINT_ID_PREFIX = "p.";


    // ============================ INTERNAL STATE ===============================

    @NonNull
    private final transient Z9DaemonGlobals daemonGlobals;

    @NonNull
    private final WebServerConfig webServerConfig;

    @NonNull
    private final transient DbFacade dbFacade;


    // ============================= CONSTRUCTOR =================================

    /**
     * @param daemonGlobals  The daemon globals singleton
     * @param webServerConfig  The embedded web server config
     */
    public HaystackServlet(@NonNull final Z9DaemonGlobals daemonGlobals,
                          @NonNull final WebServerConfig webServerConfig) {

        this.daemonGlobals = daemonGlobals;
        this.webServerConfig = webServerConfig;

        this.dbFacade = new DbFacade(logger, daemonGlobals);
    }


    // =================================== APIS ==================================

    /**
     * Lists the opNames this servlet supports.
     *
     * @return  The opName strings
     */
    @NonNull
    public static String[] opNames() {

        // A new array on each call, so a caller that changes it does not alter what ops() lists.
        return new String[] {"about", "ops", "formats", "read", "nav", "hisRead"};
    }


    // =============================== GET & POST ================================

    /**
     * {@inheritDoc}
     *
     * <p>
     * Dispatches by URI: {@code /haystack/<op>}. Routes about/ops/formats to
     * static grids; read/nav/hisRead consult the authenticated account for scoping.
     */
    @Override
    protected void doGet(@NonNull final HttpServletRequest request,
                         @NonNull final HttpServletResponse response) throws IOException {

        handle(request, response);
    }

    /**
     * {@inheritDoc}. All Haystack ops are read-only; POST is treated like GET.
     */
    @Override
    protected void doPost(@NonNull final HttpServletRequest request,
                          @NonNull final HttpServletResponse response) throws IOException {

        handle(request, response);
    }

    private void handle(@NonNull final HttpServletRequest request,
                        @NonNull final HttpServletResponse response) throws IOException {

        String op = opFromUri(request.getRequestURI());

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("haystack op=%s uri=%s", op, request.getRequestURI()));
        }

        // Authenticate: delegate to WebAppRestrictionEnforcer.
        WebAppAuthenticatedUser user;
        try {
            user = WebAppRestrictionEnforcer.getWebAppAuthenticatedUser(webServerConfig, request);
        }
        catch (Exception e) {
            // An exception from the enforcer and a null user both get the same 403 body, so the
            // client cannot tell them apart.
            logger.warn("haystack auth failure", e);
            writeError(response, HttpServletResponse.SC_FORBIDDEN, "Authentication required");

            return;
        }

        if (user == null) {
            writeError(response, HttpServletResponse.SC_FORBIDDEN, "Authentication required");

            return;
        }

        // The account of the user, used to scope every query.
        EvtAccountRef accountRef = user.getEvtAccountRef();
        // A user with no account gets null here. acctClause then adds no filter, so read, nav and
        // hisRead are not limited to any account.
        Integer accountUnid = (accountRef == null) ? null : accountRef.getUnid();

        JSONObject result;
        try {
            switch (op) {
                case "about":
                    result = about();
                    break;
                case "ops":
                    result = ops();
                    break;
                case "formats":
                    result = formats();
                    break;
                case "read":
                    result = read(request, accountUnid);
                    break;
                case "nav":
                    result = nav(request, accountUnid);
                    break;
                case "hisRead":
                    result = hisRead(request, accountUnid);
                    break;
                default:
                    writeError(response, HttpServletResponse.SC_NOT_FOUND, "Unknown op: " + op);

                    return;
            }

            // Reached only when the switch produced a grid. The unknown-op branch has already
            // written its 404 and returned.
            writeGrid(response, result);
        }
        catch (HaystackRequestException e) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
        catch (Exception e) {
            logger.warn(String.format("haystack op=%s failed", op), e);
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
        }
    }

    /**
     * Extracts the opName from a request URI like {@code /haystack/read} → <code>read</code>.
     *
     * @param uri  The full request URI
     *
     * @return  The opName
     */
    @NonNull
    private static String opFromUri(@NonNull final String uri) {

        String prefix = "/" + PATH + "/";
        // When the URI lacks the "/haystack/" prefix, for example under a context path, the whole
        // URI is kept. Its leading slash then cuts it to "", which is answered with 404 as an
        // unknown op.
        String op = uri.startsWith(prefix) ? uri.substring(prefix.length()) : uri;

        int slash = op.indexOf('/');

        // For example, "/haystack/read/extra" → "read".
        if (slash >= 0) {
            op = op.substring(0, slash);
        }

        int q = op.indexOf('?');

        if (q >= 0) {
            op = op.substring(0, q);
        }

        return op;
    }


    // ================================= OPS =====================================

    /**
     * Builds the <code>about</code> grid.
     *
     * @return  The grid
     */
    @NonNull
    private JSONObject about() {

        // serverTime and tz report the JVM default zone, not any site's zone.
        ZoneId zone = ZoneId.systemDefault();

        JSONObject row = new JSONObject();

        row.put("haystackVersion", "3.0");
        row.put("productName", "Example Systems");
        row.put("vendorName", "Example Systems");
        row.put("serverName", daemonGlobals.daemonConfig.getNodeConfig().getNodeName());
        row.put("serverTime", HaystackJson.dateTime(new Date(), zone));
        row.put("tz", HaystackJson.haystackTz(zone));

        JSONArray rows = new JSONArray();

        rows.put(row);

        return HaystackJson.grid(
            new String[] {"haystackVersion", "productName", "vendorName",
                          "serverName", "serverTime", "tz"},
            rows);
    }

    /**
     * Builds the <code>ops</code> grid — lists every supported op.
     *
     * @return  The grid
     */
    @NonNull
    private JSONObject ops() {

        JSONArray rows = new JSONArray();

        for (String op : opNames()) {
            JSONObject row = new JSONObject();

            row.put("name", op);

            rows.put(row);
        }

        return HaystackJson.grid(new String[] {"name"}, rows);
    }

    /**
     * Builds the <code>formats</code> grid.
     *
     * @return  The grid
     */
    @NonNull
    private JSONObject formats() {

        JSONObject row = new JSONObject();

        row.put("mime", "application/json");
        row.put("read", HaystackJson.marker());

        JSONArray rows = new JSONArray();

        rows.put(row);

        return HaystackJson.grid(new String[] {"mime", "read"}, rows);
    }


    // ============================== READ (POINTS) ==============================

    /**
     * One point's resolved site, equipment, unit, and label context.
     */
    private static final class Projection {

        final PointKey key;
        final String devName;
        final String siteId;
        final String siteDis;
        final String siteTz;
        final String siteGeoAddr;
        final String equipId;
        final String equipDis;
        final String unit;
        final Set<String> labels;

        Projection(@NonNull final PointKey key, @CheckForNull final String devName,
                   @NonNull final String siteId, @CheckForNull final String siteDis,
                   @CheckForNull final String siteTz, @CheckForNull final String siteGeoAddr,
                   @NonNull final String equipId, @CheckForNull final String equipDis,
                   @CheckForNull final String unit, @NonNull final Set<String> labels) {

            this.key = key;
            this.devName = devName;
            this.siteId = siteId;
            this.siteDis = siteDis;
            this.siteTz = siteTz;
            this.siteGeoAddr = siteGeoAddr;
            this.equipId = equipId;
            this.equipDis = equipDis;
            this.unit = unit;
            this.labels = labels;
        }
    }

    /**
     * Builds the <code>read</code> grid. With an id, returns the point record whose id
     * matches; with a filter, returns every matching site, equip, and point record;
     * with neither, returns all of them.
     *
     * @param request  The HTTP request
     * @param accountUnid  The authenticated account unid
     *
     * @return  The grid
     */
    @NonNull
    private JSONObject read(@NonNull final HttpServletRequest request,
                            @CheckForNull final Integer accountUnid) {

        String id = request.getParameter("id");
        String filter = request.getParameter("filter");

        JSONArray rows = new JSONArray();

        Session session = dbFacade.openSession();

        try {
            List<Projection> projections = resolveProjections(session, accountUnid);

            // id-based read: return the point whose id matches.
            if (id != null && !id.isEmpty()) {
                // Only point ids are compared, so a site or equip id returns an empty grid. Every
                // projection is resolved even for a single id.
                String wanted = stripRef(id);

                for (Projection p : projections) {
                    if (pointId(p.key).equals(wanted)) {
                        rows.put(pointRec(session, accountUnid, p));
                    }
                }
            }
            else {
                // Entity set: points + their distinct equipment + their distinct sites.
                JSONArray all = buildAllRecs(session, accountUnid, projections);

                // Apply an optional filter.
                if (filter != null && !filter.isEmpty()) {
                    HaystackFilter.Matcher matcher;

                    try {
                        matcher = HaystackFilter.parse(filter);
                    }
                    catch (RuntimeException e) {
                        // Parse failures of any runtime kind become 400 with the parser's message.
                        throw new HaystackRequestException("Invalid filter: " + e.getMessage());
                    }

                    for (int i = 0; i < all.length(); i++) {
                        JSONObject rec = all.getJSONObject(i);

                        if (matcher.matches(rec)) {
                            rows.put(rec);
                        }
                    }
                }
                else {
                    for (int i = 0; i < all.length(); i++) {
                        rows.put(all.getJSONObject(i));
                    }
                }
            }
        }
        finally {
            dbFacade.closeSession(session);
        }

        return HaystackJson.gridFromRows(new JSONObject(), rows);
    }

    /**
     * Builds the full entity set: site records, equip records, and point records.
     *
     * @param session  The Hibernate session
     * @param accountUnid  The account unid
     * @param projections  The resolved projections
     *
     * @return  The rec array
     */
    @NonNull
    private JSONArray buildAllRecs(@NonNull final Session session,
                                   @CheckForNull final Integer accountUnid,
                                   @NonNull final List<Projection> projections) {

        JSONArray all = new JSONArray();

        // Distinct sites.
        Set<String> emittedSites = new HashSet<String>();

        for (Projection p : projections) {
            if (emittedSites.add(p.siteId)) {
                all.put(siteRec(p));
            }
        }

        // Distinct equipment.
        Set<String> emittedEquips = new HashSet<String>();

        for (Projection p : projections) {
            if (emittedEquips.add(p.equipId)) {
                all.put(equipRec(p));
            }
        }

        // Points.
        for (Projection p : projections) {
            all.put(pointRec(session, accountUnid, p));
        }

        return all;
    }


    // ================================ NAV ======================================

    /**
     * Builds the <code>nav</code> grid — child records of an optional navId.
     * Without navId: lists sites. With a site id: lists its equipment. With an equip id:
     * lists its points.
     *
     * @param request  The HTTP request
     * @param accountUnid  The account unid
     *
     * @return  The grid
     */
    @NonNull
    private JSONObject nav(@NonNull final HttpServletRequest request,
                           @CheckForNull final Integer accountUnid) {

        String navIdParam = request.getParameter("navId");
        String navId = (navIdParam == null || navIdParam.isEmpty())
            ? null : stripRef(navIdParam);

        JSONArray rows = new JSONArray();

        Session session = dbFacade.openSession();

        try {
            List<Projection> projections = resolveProjections(session, accountUnid);

            if (navId == null) {
                // Top-level: list sites.
                Set<String> emitted = new HashSet<String>();

                for (Projection p : projections) {
                    if (emitted.add(p.siteId)) {
                        JSONObject row = siteRec(p);

                        row.put("navId", HaystackJson.ref(p.siteId, p.siteDis));
                        rows.put(row);
                    }
                }
            }
            else if (navId.startsWith("s.")) {
                // Site: list its equipment.
                Set<String> emitted = new HashSet<String>();

                for (Projection p : projections) {
                    if (p.siteId.equals(navId) && emitted.add(p.equipId)) {
                        JSONObject row = equipRec(p);

                        row.put("navId", HaystackJson.ref(p.equipId, p.equipDis));
                        rows.put(row);
                    }
                }
            }
            else if (navId.startsWith("e.")) {
                // Equipment: list its points.
                for (Projection p : projections) {
                    if (p.equipId.equals(navId)) {
                        JSONObject row = pointRec(session, accountUnid, p);

                        row.put("navId", HaystackJson.ref(pointId(p.key), null));
                        rows.put(row);
                    }
                }
            }
        }
        finally {
            dbFacade.closeSession(session);
        }

        return HaystackJson.gridFromRows(new JSONObject(), rows);
    }


    // ============================ ACCOUNT SCOPING ==============================

    /**
     * Returns the account-scope HQL clause for a repository query, or empty when no
     * account scope is active.
     *
     * @param accountUnid  The account unid (may be null)
     * @param alias  The query alias of the acquisition
     *
     * @return  The clause
     */
    @NonNull
    private static String acctClause(@CheckForNull final Integer accountUnid,
                                     @NonNull final String alias) {

        // This clause and setAcct must test accountUnid the same way. The :acct parameter is bound
        // exactly when it appears in the HQL, and Hibernate rejects a bound name that the query
        // does not declare.
        return (accountUnid == null) ? ""
            : " and " + alias + ".evtAccountRef.unid = :acct";
    }

    /**
     * Binds the account unid parameter onto a query.
     *
     * @param q  The query
     * @param accountUnid  The account unid (may be null)
     */
    private static void setAcct(@NonNull final Query<?> q,
                                @CheckForNull final Integer accountUnid) {

        if (accountUnid != null) {
            q.setParameter("acct", accountUnid);
        }
    }


    // ===================== POINT LISTING + REVERSE MAP =======================

    /**
     * Lists every (devUnid, aspect) pair that has an Acquisition visible to the
     * authenticated account. Uses the unid-based entity ref columns so no join to
     * {@code Dev} is required.
     *
     * @param session  The Hibernate session
     * @param accountUnid  The account unid (may be null)
     *
     * @return  Rows of {@code [devUnid, devName, devAspect]}
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private List<Object[]> listPoints(@NonNull final Session session,
                                      @CheckForNull final Integer accountUnid) {

        // "where 1=1" lets acctClause always start with " and". distinct applies to all three
        // columns. Ordering by unid keeps the site, equip and point order stable between calls.
        Query<?> q = session.createQuery(
            "select distinct a.evtDevRef.unid, a.evtDevRef.name, a.devAspect"
            + " from Acquisition a where 1=1"
            + acctClause(accountUnid, "a")
            + " order by a.evtDevRef.unid asc");

        setAcct(q, accountUnid);

        return (List<Object[]>) q.list();
    }

    /**
     * Resolves each point projection's site, equip, unit, and labels.
     *
     * @param session  The Hibernate session
     * @param accountUnid  The account unid (may be null)
     *
     * @return  The projections
     */
    @NonNull
    private List<Projection> resolveProjections(@NonNull final Session session,
                                                @CheckForNull final Integer accountUnid) {

        List<Projection> result = new java.util.ArrayList<Projection>();

        for (Object[] p : listPoints(session, accountUnid)) {
            // Cast through Number so the unid column is accepted whatever numeric type Hibernate
            // returns for it.
            int devUnid = ((Number) p[0]).intValue();
            String devName = (String) p[1];
            DevAspect aspect = (DevAspect) p[2];
            PointKey key = new PointKey(devUnid, aspect);

            // One Dev lookup per listed pair. A null Dev (no such row) yields the "s.unassigned"
            // site and equipment "e.<devUnid>" named after the device.
            Dev dev = session.get(Dev.class, devUnid);

            Loc siteLoc = (dev == null) ? null : rootLoc(dev.getLoc());

            String siteId = (siteLoc == null)
                ? "s.unassigned" : "s." + siteLoc.getUnid();
            String siteDis = (siteLoc == null || siteLoc.getName() == null)
                ? "Unassigned" : siteLoc.getName();
            String siteTz = (siteLoc == null) ? null : siteLoc.getTimeZone();
            String siteGeoAddr = (siteLoc == null || siteLoc.getStreetAddr() == null)
                ? null : siteLoc.getStreetAddr().toString();

            // Equipment = nearest Controller ancestor, else the physical parent, else the device.
            Dev equip = (dev == null) ? null : equipFor(dev);
            // equip is null only when dev is null, since equipFor never returns null. A null
            // equipment unid also falls back to the device's own id.
            String equipId = (equip == null || equip.getUnid() == null)
                ? "e." + devUnid : "e." + equip.getUnid();
            String equipDis = (equip == null || equip.getName() == null)
                ? devName : equip.getName();

            // Unit from the device's sensor range, when present.
            String unit = (dev instanceof Sensor)
                ? HaystackTags.unit(unitsOf((Sensor) dev, aspect)) : null;

            // Device labels, later emitted as marker tags.
            Set<String> labels = new HashSet<String>();

            if (dev != null && dev.getLabels() != null) {
                labels.addAll(dev.getLabels());
            }

            result.add(new Projection(key, devName, siteId, siteDis, siteTz,
                                      siteGeoAddr, equipId, equipDis, unit, labels));
        }

        return result;
    }

    /**
     * Returns the top-level {@link Loc} (site) by walking {@code parent} up to null or
     * to a cycle.
     *
     * @param loc  The starting location (may be null)
     *
     * @return  The top-level {@link Loc}, or null
     */
    @CheckForNull
    private static Loc rootLoc(@CheckForNull final Loc loc) {

        Loc cur = loc;
        Set<Integer> seen = new HashSet<Integer>();

        // Stops at the first loc with no parent, at a loc with a null unid (returned as the site),
        // or when a unid repeats. In a cycle A→B→A, A and B are added, then A fails to add, so A
        // is returned and the loop always ends.
        while ((cur != null) && (cur.getParent() != null) && (cur.getUnid() != null)
               && seen.add(cur.getUnid())) {
            cur = cur.getParent();
        }

        return cur;
    }

    /**
     * Returns the equipment for a DevAspect's device — the nearest Controller ancestor,
     * else falls back to {@code dev.getPhysicalParent()}, else the device itself.
     *
     * @param dev  The device (non-null)
     *
     * @return  The equipment device
     */
    @NonNull
    private static Dev equipFor(@NonNull final Dev dev) {

        Dev cur = dev.getPhysicalParent();
        Set<Integer> seen = new HashSet<Integer>();

        // The walk starts at the parent, so a Controller device is never its own equipment. A null
        // unid or a repeated unid ends the walk, which guards against parent cycles.
        while ((cur != null) && (cur.getUnid() != null) && seen.add(cur.getUnid())) {
            if (cur instanceof Controller) {
                return cur;
            }

            cur = cur.getPhysicalParent();
        }

        // The fallback is the immediate parent, not the topmost ancestor. A device with no parent
        // is its own equipment.
        return (dev.getPhysicalParent() != null) ? dev.getPhysicalParent() : dev;
    }

    /**
     * Resolves the {@link Units} for a sensor + aspect, or null.
     *
     * @param sensor  The sensor (non-null)
     * @param aspect  The device aspect
     *
     * @return  The units, or null
     */
    @CheckForNull
    private static Units unitsOf(@NonNull final Sensor sensor,
                                 @NonNull final DevAspect aspect) {

        if ((sensor.getSensorConfig() == null)
            || (sensor.getSensorConfig().getAnalogSensorRanges() == null)) {
            return null;
        }

        AnalogSensorRange range = sensor.getSensorConfig().getAnalogSensorRanges().get(aspect);

        return (range == null) ? null : range.getUnits();
    }

    /**
     * The live value quality of a device aspect, or null when no state is available
     * or it cannot be read.
     *
     * @param session  The Hibernate session
     * @param devUnid  The device unid
     * @param aspect  The device aspect
     *
     * @return  The value quality, or null
     */
    @CheckForNull
    private ValueQuality liveQuality(@NonNull final Session session,
                                     final int devUnid,
                                     @NonNull final DevAspect aspect) {

        try {
            DevStateRecord record = dbFacade.getDevStateRecord(session, devUnid);

            if (record == null || record.getDevState() == null) {
                return null;
            }

            DevAspectState aspectState = record.getDevState().getDevAspectStates().get(aspect);

            return (aspectState == null) ? null : aspectState.getValueQuality();
        }
        catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.trace("liveQuality failed for dev " + devUnid, e);
            }

            return null;
        }
    }

    // ============================= ENTITY RECS =================================

    /**
     * Builds a site record: {@code id, dis, site, tz, geoAddr}.
     *
     * @param p  The projection
     *
     * @return  The site rec
     */
    @NonNull
    private static JSONObject siteRec(@NonNull final Projection p) {

        JSONObject row = new JSONObject();

        row.put("id", HaystackJson.ref(p.siteId, p.siteDis));
        row.put("dis", p.siteDis);
        row.put("site", HaystackJson.marker());

        if (p.siteTz != null) {
            row.put("tz", lastSegment(p.siteTz));
        }

        if (p.siteGeoAddr != null) {
            row.put("geoAddr", p.siteGeoAddr);
        }

        return row;
    }

    /**
     * Builds an equipment record: {@code id, dis, equip, siteRef}.
     *
     * @param p  The projection
     *
     * @return  The equip rec
     */
    @NonNull
    private static JSONObject equipRec(@NonNull final Projection p) {

        JSONObject row = new JSONObject();

        row.put("id", HaystackJson.ref(p.equipId, p.equipDis));
        row.put("dis", p.equipDis);
        row.put("equip", HaystackJson.marker());
        row.put("siteRef", HaystackJson.ref(p.siteId, p.siteDis));

        return row;
    }

    /**
     * Builds a point record: {@code id, dis, point, sensor, his, kind, siteRef, equipRef,
     * unit, plus aspect markers, label markers, curVal/cur, hisEnd, curStatus}.
     *
     * @param session  The Hibernate session
     * @param accountUnid  The account unid (may be null)
     * @param p  The projection
     *
     * @return  The point rec
     */
    @NonNull
    private JSONObject pointRec(@NonNull final Session session,
                                @CheckForNull final Integer accountUnid,
                                @NonNull final Projection p) {

        String dis = dis(p.devName, p.key.aspect);

        JSONObject row = new JSONObject();

        row.put("id", HaystackJson.ref(pointId(p.key), dis));
        row.put("dis", dis);
        row.put("point", HaystackJson.marker());
        row.put("sensor", HaystackJson.marker());
        row.put("his", HaystackJson.marker());
        row.put("kind", "Number");
        row.put("siteRef", HaystackJson.ref(p.siteId, p.siteDis));
        row.put("equipRef", HaystackJson.ref(p.equipId, p.equipDis));

        if (p.unit != null) {
            row.put("unit", p.unit);
        }

        for (String marker : HaystackTags.aspectMarkers(p.key.aspect)) {
            row.put(marker, HaystackJson.marker());
        }

        // Device labels as marker tags.
        for (String label : p.labels) {
            String tag = sanitizeTag(label);

            // A label never overrides a tag already set. For example, a label "Id" sanitizes to
            // "id" and is skipped. Labels iterate from a HashSet, so when two labels sanitize to
            // the same tag, which one is placed first is unspecified, though both yield the same
            // marker.
            if (tag != null && !row.has(tag)) {
                row.put(tag, HaystackJson.marker());
            }
        }

        // Latest reading.
        Object[] cur = latestDataPoint(session, accountUnid, p.key);
        // Each point record costs two extra database lookups, one here and one for the latest data
        // point, on top of the Dev lookup in resolveProjections.
        ValueQuality quality = liveQuality(session, p.key.devUnid, p.key.aspect);

        if (cur != null) {
            Date ts = (Date) cur[0];
            BigDecimal cooked = (BigDecimal) cur[1];

            if (cooked != null) {
                row.put("curVal", HaystackJson.num(cooked.doubleValue(), p.unit));
                row.put("cur", HaystackJson.marker());
            }

            if (ts != null) {
                // Formatted in the JVM default zone, not the site's tz.
                row.put("hisEnd", HaystackJson.dateTime(ts, ZoneId.systemDefault()));
            }
        }

        // The second argument only says whether any DataPoint row exists, even when its
        // cookedValue is null and no curVal was written.
        row.put("curStatus", HaystackTags.curStatus(quality, cur != null));

        return row;
    }


    // ============================== PRIVATE UTILITIES ==========================

    /**
     * The last segment of an IANA time zone id ("America/Phoenix" → "Phoenix").
     */
    @NonNull
    private static String lastSegment(@NonNull final String tz) {

        int slash = tz.lastIndexOf('/');

        return (slash >= 0) ? tz.substring(slash + 1) : tz;
    }

    /**
     * Sanitizes a free-text label into a valid Haystack marker tag, or null when no
     * letters, digits, or underscores remain. The tag starts with a lowercase letter:
     * a leading uppercase letter is lowered, any other leading character gets an 'm'
     * prefix.
     *
     * @param label  The free-text label (may be null)
     *
     * @return  The sanitized marker tag, or null
     */
    @CheckForNull
    private static String sanitizeTag(@CheckForNull final String label) {

        if (label == null) {
            // Only ASCII letters, digits and '_' survive. For example, "Zone-A" → "ZoneA" →
            // "zoneA", "2nd Floor" → "2ndFloor" → "m2ndFloor", and a label with only other
            // characters returns null.
            return null;
        }

        StringBuilder b = new StringBuilder();

        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);

            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
                || ((c >= '0') && (c <= '9')) || (c == '_')) {
                b.append(c);
            }
        }

        if (b.length() == 0) {
            return null;
        }

        char first = b.charAt(0);

        if ((first >= 'A') && (first <= 'Z')) {
            b.setCharAt(0, Character.toLowerCase(first));
        }
        else if ((first < 'a') || (first > 'z')) {
            b.insert(0, 'm');
        }

        return b.toString();
    }

    /**
     * The most recent DataPoint {@code [hwTime, cookedValue]} for a point, or null.
     *
     * @param session  The Hibernate session
     * @param accountUnid  The account unid (may be null)
     * @param key  The point key
     *
     * @return  Date/value pair or null
     */
    @SuppressWarnings("unchecked")
    @CheckForNull
    private Object[] latestDataPoint(@NonNull final Session session,
                                     @CheckForNull final Integer accountUnid,
                                     @NonNull final PointKey key) {

        Query<?> q = session.createQuery(
            "select dp.hwTime, dp.cookedValue from DataPoint dp"
            + " where dp.acquisition.evtDevRef.unid = :dev"
            + " and dp.acquisition.devAspect = :aspect"
            + acctClause(accountUnid, "dp.acquisition")
            + " order by dp.hwTime desc")
            .setParameter("dev", key.devUnid)
            .setParameter("aspect", key.aspect)
            .setMaxResults(1);

        // The account path is "dp.acquisition", so the filter reads
        // dp.acquisition.evtAccountRef.unid.
        setAcct(q, accountUnid);

        List<Object[]> list = (List<Object[]>) q.list();

        return (list.isEmpty()) ? null : list.get(0);
    }

    /**
     * Builds the <code>hisRead</code> grid: {@code ts Time, val Number}.
     *
     * @param request  The HTTP request
     * @param accountUnid  The account unid (may be null)
     *
     * @return  The grid
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private JSONObject hisRead(@NonNull final HttpServletRequest request,
                               @CheckForNull final Integer accountUnid) {

        String idParam = request.getParameter("id");

        if (idParam == null || idParam.isEmpty()) {
            throw new HaystackRequestException("hisRead requires an 'id' parameter");
        }

        // Only point ids parse. Site ("s.") and equip ("e.") ids are rejected with 400.
        PointKey key = parsePointId(stripRef(idParam));

        // Parsed before the session opens, so a bad range fails with 400 without touching the
        // database.
        Date[] range = parseRange(request.getParameter("range"));
        Date start = range[0];
        Date end = range[1];

        ZoneId zone = ZoneId.systemDefault();

        JSONArray rows = new JSONArray();

        Session session = dbFacade.openSession();

        try {
            Query<?> q = session.createQuery(
                "select dp.hwTime, dp.cookedValue from DataPoint dp"
                + " where dp.acquisition.evtDevRef.unid = :dev"
                + " and dp.acquisition.devAspect = :aspect"
                + " and dp.hwTime >= :start and dp.hwTime < :end"
                + acctClause(accountUnid, "dp.acquisition")
                + " order by dp.hwTime asc")
                .setParameter("dev", key.devUnid)
                .setParameter("aspect", key.aspect)
                .setParameter("start", start)
                .setParameter("end", end);

            setAcct(q, accountUnid);

            List<Object[]> points = (List<Object[]>) q.list();

            for (Object[] p : points) {
                Date ts = (Date) p[0];
                BigDecimal cooked = (BigDecimal) p[1];

                // Rows with a null time or value are dropped silently. val carries no unit, unlike
                // curVal in the point record.
                if (ts == null || cooked == null) {
                    continue;
                }

                JSONObject row = new JSONObject();

                row.put("ts", HaystackJson.dateTime(ts, zone));
                row.put("val", HaystackJson.num(cooked.doubleValue(), null));
                rows.put(row);
            }
        }
        finally {
            dbFacade.closeSession(session);
        }

        // Echo the resolved span in the grid meta.
        JSONObject meta = new JSONObject();

        // The echoed span is the resolved span, so the default form reports the rolling window
        // actually queried.
        meta.put("id", HaystackJson.ref(pointId(key), null));
        meta.put("hisStart", HaystackJson.dateTime(start, zone));
        meta.put("hisEnd", HaystackJson.dateTime(end, zone));

        return HaystackJson.grid(meta, new String[] {"ts", "val"}, rows);
    }

    /**
     * Resolves a hisRead <code>range</code> parameter to a {@code [start, end]} date pair.
     * Unsupported forms raise a request error so the servlet returns an err grid.
     *
     * @param range  The range parameter (may be null/empty)
     *
     * @return  Two-element array {@code [start, end]}
     */
    @NonNull
    private static Date[] parseRange(@CheckForNull final String range) {

        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);

        if (range == null || range.isEmpty()) {
            // Default: the last 24 hours.
            return new Date[] {
                Date.from(now.minusDays(1).toInstant()),
                Date.from(now.toInstant())
            };
        }

        String trimmed = range.trim();

        // Keywords are case-insensitive and surrounding whitespace is ignored. Each covers one
        // full calendar day in the JVM default zone.
        if ("today".equalsIgnoreCase(trimmed)) {
            LocalDate d = now.toLocalDate();
            return dayRange(d, d, zone);
        }

        if ("yesterday".equalsIgnoreCase(trimmed)) {
            LocalDate d = now.toLocalDate().minusDays(1);
            return dayRange(d, d, zone);
        }

        // split drops trailing empty strings, so "X," is treated as the single day X. ",X" yields
        // an empty first part, which fails to parse and is reported as an invalid range. Three or
        // more parts also end at the error below.
        String[] parts = trimmed.split(",");

        try {
            if (parts.length == 1) {
                LocalDate d = LocalDate.parse(parts[0].trim());

                return dayRange(d, d, zone);
            }

            if (parts.length == 2) {
                LocalDate from = LocalDate.parse(parts[0].trim());
                LocalDate to = LocalDate.parse(parts[1].trim());

                // The end day is inclusive. A from date after the to date gives start > end, which
                // returns an empty grid rather than an error.
                return dayRange(from, to, zone);
            }
        }
        catch (RuntimeException e) {
            // fall through to the error below
        }

        throw new HaystackRequestException("Invalid range: " + range);
    }

    /**
     * Builds a {@code [start, end]} pair spanning a date range.
     *
     * @param from  Start date
     * @param to  End date
     * @param zone  The time zone
     *
     * @return  Two-element array
     */
    @NonNull
    private static Date[] dayRange(@NonNull final LocalDate from,
                                   @NonNull final LocalDate to,
                                   @NonNull final ZoneId zone) {

        Date start = Date.from(from.atStartOfDay(zone).toInstant());
        // The end is the start of the day after `to` and is used as an exclusive bound. One day
        // spans 24 hours, or 23 or 25 on a DST change, because atStartOfDay follows the zone's
        // rules.
        Date end = Date.from(to.plusDays(1).atStartOfDay(zone).toInstant());

        return new Date[] {start, end};
    }

    /**
     * Builds a Haystack point id ({@code p.<devUnid>.<aspect>}).
     *
     * @param key  The point key
     *
     * @return  The id string
     */
    @NonNull
    private static String pointId(@NonNull final PointKey key) {

        // Built from aspect.name() so that parsePointId can reverse it with DevAspect.valueOf.
        // Changing either side breaks id-based read and hisRead for ids already handed to clients.
        return POINT_ID_PREFIX + key.devUnid + "." + key.aspect.name();
    }

    /**
     * Parses a Haystack point id back into a {@link PointKey}. A malformed id raises a
     * request error.
     *
     * @param id  The id string (leading '@' or 'r:' already stripped)
     *
     * @return  The point key
     */
    @NonNull
    private static PointKey parsePointId(@NonNull final String id) {

        if (!id.startsWith(POINT_ID_PREFIX)) {
            throw new HaystackRequestException("Invalid point id: " + id);
        }

        String rest = id.substring(POINT_ID_PREFIX.length());
        int dot = rest.indexOf('.');

        // The first dot splits the id, so both halves must be non-empty: "p..X" and "p.42." are
        // rejected here. An aspect name containing a dot would fail valueOf below. An out-of-range
        // unid raises NumberFormatException, so it is also answered with 400.
        if ((dot <= 0) || (dot >= rest.length() - 1)) {
            throw new HaystackRequestException("Invalid point id: " + id);
        }

        int devUnid;
        try {
            devUnid = Integer.parseInt(rest.substring(0, dot));
        }
        catch (NumberFormatException e) {
            throw new HaystackRequestException("Invalid point id: " + id);
        }

        DevAspect aspect;
        try {
            aspect = DevAspect.valueOf(rest.substring(dot + 1));
        }
        catch (IllegalArgumentException e) {
            throw new HaystackRequestException("Invalid point id: " + id);
        }

        return new PointKey(devUnid, aspect);
    }

    /**
     * Strips a leading Haystack ref sigil ('@' or 'r:') and any trailing " dis" suffix.
     *
     * @param id  The raw id parameter
     *
     * @return  The bare id
     */
    @NonNull
    private static String stripRef(@NonNull final String id) {

        // The input is trimmed first so surrounding spaces do not hide the sigil. Only one sigil
        // is removed. For example, "@p.42.X Some Name" → "p.42.X".
        String s = id.trim();

        if (s.startsWith("@")) {
            s = s.substring(1);
        }
        else if (s.startsWith("r:")) {
            s = s.substring(2);
        }

        // Drop a trailing " dis" display suffix (a ref is "id display" in some wires).
        int space = s.indexOf(' ');

        if (space >= 0) {
            s = s.substring(0, space);
        }

        return s;
    }

    /**
     * Builds the display name for a point, e.g. {@code "Thermostat Cool Setpoint"}.
     *
     * @param devName  The device name (may be null)
     * @param aspect  The aspect
     *
     * @return  The display name
     */
    @NonNull
    private static String dis(@CheckForNull final String devName, @NonNull final DevAspect aspect) {

        String base = (devName == null) ? "" : devName;

        // A null or empty device name leaves just the aspect name, with no leading space.
        return base.isEmpty() ? aspect.name() : (base + " " + aspect.name());
    }

    /**
     * Identifies a point by device unid and aspect.
     */
    private static final class PointKey {

        final int devUnid;
        final DevAspect aspect;

        PointKey(final int devUnid, @NonNull final DevAspect aspect) {

            this.devUnid = devUnid;
            this.aspect = aspect;
        }
    }

    /**
     * A client error, answered with status 400 and an err grid.
     */
    private static final class HaystackRequestException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        HaystackRequestException(final String message) {

            super(message);
        }
    }


    // ================================ RESPONSES ================================

    /**
     * Writes a grid as a 200 JSON response.
     *
     * @param response  The HTTP response
     * @param grid  The grid
     */
    private void writeGrid(@NonNull final HttpServletResponse response,
                           @NonNull final JSONObject grid) throws IOException {

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_JSON);

        OutputStream out = response.getOutputStream();

        // Encoded as UTF-8 to match the charset declared in CONTENT_TYPE_JSON.
        out.write(grid.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Writes an empty err grid carrying the message as its {@code dis}.
     *
     * @param response  The HTTP response
     * @param status  The HTTP status
     * @param message  The error message
     */
    private void writeError(@NonNull final HttpServletResponse response,
                            final int status,
                            @NonNull final String message) throws IOException {

        JSONObject meta = new JSONObject();

        meta.put("err", HaystackJson.marker());
        meta.put("dis", message);

        // An err grid has one placeholder column and no rows. The message travels only in
        // meta.dis.
        JSONObject grid = HaystackJson.grid(meta, new String[] {"empty"}, new JSONArray());

        // Status and content type are set before the body is written. After the stream is written
        // and flushed, they can no longer be changed.
        response.setStatus(status);
        response.setContentType(CONTENT_TYPE_JSON);

        OutputStream out = response.getOutputStream();

        out.write(grid.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
