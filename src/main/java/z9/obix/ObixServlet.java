/*
 * Serves read-only oBIX XML documents to authenticated users. `handle` resolves the user and
 * account, strips the URI down to a relative path, and dispatches to the lobby, about, points, or
 * point/history builders. Each builder returns an `ObixXml` tree that `writeObix` serializes as
 * UTF-8. The point and history builders query `Acquisition` and `DataPoint` through Hibernate,
 * opening and closing a session per request. When an account is known, those queries gain an
 * account filter through `acctClause` and `setAcct`. Request faults become 400, authentication
 * failures 403, unknown paths 404 and any other exception 500, each written as an oBIX err
 * document.
 */
package z9.obix;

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
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.query.Query;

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
import z9.om.dev.types.Sensor;
import z9.om.evt.EvtAccountRef;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;

/**
 * oBIX (Open Building Information Exchange) server over {@link ObixXml}.
 * <p>
 * Serves the lobby, an about document, the point list and, per device aspect, the {@code point}
 * ({@code obix:Point}, a real with an {@code status} attribute) and its
 * {@code history} sub-document ({@code obix:History} of timestamped
 * {@code obix:HistoryRecord} rows), chained by href
 * ({@code /obix/},{@code /obix/points},{@code /obix/point/<dev>/<ASPECT>},
 * {@code .../history}). XML only; queries are scoped to the authenticated user's account.
 */
@Obfuscate
public class ObixServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(ObixServlet.class, "z9.obix", "ObixServlet");

    /** First segment of the servlet paths. */
    public static final String PATH = "obix";
    /**
     * Prefix stripped from the request URI before dispatch.
     */
    private static final String BASE = "/" + PATH;
    private static final String CONTENT_TYPE_XML = "text/xml; charset=utf-8";

    /**
     * Marked transient, unlike `webServerConfig`, so it is skipped if the servlet is serialized.
     */
    private final transient Z9DaemonGlobals daemonGlobals;
    private final WebServerConfig webServerConfig;
    private final transient DbFacade dbFacade;

    public ObixServlet(@NonNull Z9DaemonGlobals daemonGlobals, @NonNull WebServerConfig webServerConfig) {
        this.daemonGlobals = daemonGlobals;
        this.webServerConfig = webServerConfig;
        // A single facade per servlet; sessions are opened and closed per request by each builder.
        this.dbFacade = new DbFacade(logger, daemonGlobals);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET and POST share `handle` and produce identical responses.
        handle(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    private void handle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws IOException {
        final WebAppAuthenticatedUser user;
        try {
            // Any exception from the user lookup is answered with the same 403 as a null user.
            user = WebAppRestrictionEnforcer.getWebAppAuthenticatedUser(webServerConfig, request);
        } catch (Exception e) {
            logger.warn("obix auth failure", e);
            writeError(response, HttpServletResponse.SC_FORBIDDEN, "obix:BadUriErr", "Authentication required");
            return;
        }
        if (user == null) {
            writeError(response, HttpServletResponse.SC_FORBIDDEN, "obix:BadUriErr", "Authentication required");
            return;
        }
        final EvtAccountRef accountRef = user.getEvtAccountRef();
        // Null when the user has no account ref; the queries then run with no account filter.
        final Integer accountUnid = accountRef == null ? null : accountRef.getUnid();

        // For example, `/obix/point/12/ASPECT/history/` becomes `point/12/ASPECT/history`, while
        // `/obix` and `/obix/` both become empty and get the lobby.
        String path = request.getRequestURI();
        if (path.startsWith(BASE)) {
            path = path.substring(BASE.length());
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        try {
            ObixXml result;
            if (path.isEmpty()) {
                result = lobby();
            } else if (path.equals("about")) {
                result = about();
            } else if (path.equals("points")) {
                result = points(accountUnid);
            } else if (path.startsWith("point/")) {
                result = pointOrHistory(path.substring("point/".length()), request, accountUnid);
            } else {
                writeError(response, HttpServletResponse.SC_NOT_FOUND, "obix:BadUriErr", "Unknown href: " + request.getRequestURI());
                return;
            }
            writeObix(response, result);
        } catch (ObixRequestException e) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "obix:BadUriErr", e.getMessage());
        } catch (Exception e) {
            logger.warn("obix request failed", e);
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "obix:ServerErr", "Internal error");
        }
    }

    // --- documents -----------------------------------------------------------

    private @NonNull ObixXml lobby() {
        return ObixXml.obj().href("/obix/").is("obix:Lobby")
                .add(ObixXml.ref("about", "/obix/about", "obix:About"))
                .add(ObixXml.ref("points", "/obix/points", null));
    }

    private @NonNull ObixXml about() {
        ZoneId zone = ZoneId.systemDefault();
        // Both serverTime and tz use the JVM default zone, so the reported time and zone agree.
        return ObixXml.obj().href("/obix/about").is("obix:About")
                .add(ObixXml.str("serverName", daemonGlobals.daemonConfig.getNodeConfig().getNodeName()))
                .add(ObixXml.str("vendorName", "Z9 Security"))
                .add(ObixXml.str("productName", "Z9 Security"))
                .add(ObixXml.abstime("serverTime", iso(new Date(), zone)))
                .add(ObixXml.str("tz", zone.getId()));
    }

    private @NonNull ObixXml points(@CheckForNull Integer accountUnid) {
        ObixXml list = ObixXml.elem("list").href("/obix/points").attr("of", "obix:ref");
        Session session = dbFacade.openSession();
        try {
            // Each row is [device unid, device name, aspect], in `listPoints`' select order; the
            // casts depend on that order.
            for (Object[] p : listPoints(session, accountUnid)) {
                int devUnid = ((Number) p[0]).intValue();
                String devName = (String) p[1];
                DevAspect aspect = (DevAspect) p[2];
                list.add(ObixXml.ref(disName(devName, aspect), pointHref(devUnid, aspect), null));
            }
        } finally {
            dbFacade.closeSession(session);
        }
        return list;
    }

    /** {@code rest} is everything after {@code point/}: {@code <dev>/<ASPECT>} or {@code <dev>/<ASPECT>/history}. */
    private @NonNull ObixXml pointOrHistory(@NonNull String rest, @NonNull HttpServletRequest request, @CheckForNull Integer accountUnid) {
        // For example, `12/ASPECT/history` gives history=true, idPart `12/ASPECT`, slash=2 and
        // devUnid=12. The slash check rejects a missing slash (-1), a leading slash (0) and a
        // trailing slash.
        boolean history = rest.endsWith("/history");
        String idPart = history ? rest.substring(0, rest.length() - "/history".length()) : rest;
        int slash = idPart.indexOf('/');
        if (slash <= 0 || slash >= idPart.length() - 1) {
            throw new ObixRequestException("Invalid point href");
        }

        final int devUnid;
        try {
            devUnid = Integer.parseInt(idPart.substring(0, slash));
        } catch (NumberFormatException e) {
            throw new ObixRequestException("Invalid device id");
        }
        final DevAspect aspect;
        try {
            // Needs the exact enum constant name, which `pointHref` produces through `name()`. An
            // aspect part containing a further slash fails here.
            aspect = DevAspect.valueOf(idPart.substring(slash + 1));
        } catch (IllegalArgumentException e) {
            throw new ObixRequestException("Invalid aspect");
        }

        Session session = dbFacade.openSession();
        try {
            // Existence is checked under the same account filter as the data, so points outside
            // the user's account answer 400 "No such point".
            if (!pointExists(session, accountUnid, devUnid, aspect)) {
                throw new ObixRequestException("No such point");
            }
            return history
                    ? historyObj(session, accountUnid, devUnid, aspect, request)
                    : pointObj(session, accountUnid, devUnid, aspect);
        } finally {
            dbFacade.closeSession(session);
        }
    }

    private @NonNull ObixXml pointObj(@NonNull Session session, @CheckForNull Integer accountUnid, int devUnid, @NonNull DevAspect aspect) {
        Dev dev = session.get(Dev.class, devUnid);
        // `session.get` yields null for an unknown id, and the name then falls back to `dev` plus
        // the id, e.g. `dev12`.
        String devName = (dev == null || dev.getName() == null) ? ("dev" + devUnid) : dev.getName();
        String unit = (dev instanceof Sensor) ? ObixXml.unit(unitsOf((Sensor) dev, aspect)) : null;

        Object[] cur = latestDataPoint(session, accountUnid, devUnid, aspect);
        // With no data point the value is reported as 0, and `status` is told there is no data.
        double val = (cur == null || cur[1] == null) ? 0d : ((BigDecimal) cur[1]).doubleValue();
        ValueQuality quality = liveQuality(session, devUnid, aspect);

        ObixXml point = ObixXml.real(disName(devName, aspect), val, unit)
                .href(pointHref(devUnid, aspect)).is("obix:Point");
        // A null status leaves out the status attribute entirely.
        String status = ObixXml.status(quality, cur != null);
        if (status != null) {
            point.attr("status", status);
        }
        point.add(ObixXml.ref("history", pointHref(devUnid, aspect) + "/history", "obix:History"));
        return point;
    }

    private @NonNull ObixXml historyObj(@NonNull Session session, @CheckForNull Integer accountUnid, int devUnid, @NonNull DevAspect aspect,
                                        @NonNull HttpServletRequest request) {
        ZoneId zone = ZoneId.systemDefault();
        // An invalid range throws before any query runs, giving a 400.
        Date[] range = parseRange(request.getParameter("range"));

        // The window is half-open [start, end) and rows come oldest first.
        Query<?> q = session.createQuery(
                "select dp.hwTime, dp.cookedValue from DataPoint dp"
                        + " where dp.acquisition.evtDevRef.unid = :dev"
                        + " and dp.acquisition.devAspect = :aspect"
                        + " and dp.hwTime >= :start and dp.hwTime < :end"
                        + acctClause(accountUnid, "dp.acquisition")
                        + " order by dp.hwTime asc")
                .setParameter("dev", devUnid).setParameter("aspect", aspect)
                .setParameter("start", range[0]).setParameter("end", range[1]);
        // `setAcct` and `acctClause` test the same null condition, so the `:acct` parameter is
        // bound exactly when the clause is present.
        setAcct(q, accountUnid);
        List<Object[]> records = (List<Object[]>) q.list();

        ObixXml data = ObixXml.elem("list").name("data").attr("of", "obix:HistoryRecord");
        int count = 0;
        for (Object[] r : records) {
            Date ts = (Date) r[0];
            BigDecimal cooked = (BigDecimal) r[1];
            // Rows with a null time or value are skipped and not counted, so count equals the
            // number of records emitted.
            if (ts == null || cooked == null) {
                continue;
            }
            count++;
            data.add(ObixXml.obj().is("obix:HistoryRecord")
                    .add(ObixXml.abstime("timestamp", iso(ts, zone)))
                    .add(ObixXml.real("value", cooked.doubleValue(), null)));
        }

        // The start and end echo the requested window, not the times of the first and last
        // records.
        return ObixXml.obj().href(pointHref(devUnid, aspect) + "/history").is("obix:History")
                .add(ObixXml.elem("int").name("count").attr("val", Integer.toString(count)))
                .add(ObixXml.abstime("start", iso(range[0], zone)))
                .add(ObixXml.abstime("end", iso(range[1], zone)))
                .add(data);
    }

    // --- account-scoped queries ---------------------------------------------

    private static @NonNull String acctClause(@CheckForNull Integer accountUnid, @NonNull String alias) {
        // An empty string leaves the query unfiltered by account.
        return (accountUnid == null) ? "" : " and " + alias + ".evtAccountRef.unid = :acct";
    }

    private static void setAcct(@NonNull Query<?> q, @CheckForNull Integer accountUnid) {
        if (accountUnid != null) {
            q.setParameter("acct", accountUnid);
        }
    }

    private @NonNull List<Object[]> listPoints(@NonNull Session session, @CheckForNull Integer accountUnid) {
        Query<?> q = session.createQuery(
                "select distinct a.evtDevRef.unid, a.evtDevRef.name, a.devAspect"
                        + " from Acquisition a where 1=1" + acctClause(accountUnid, "a")
                        + " order by a.evtDevRef.unid asc");
        setAcct(q, accountUnid);
        return (List<Object[]>) q.list();
    }

    private boolean pointExists(@NonNull Session session, @CheckForNull Integer accountUnid, int devUnid, @NonNull DevAspect aspect) {
        Query<?> q = session.createQuery(
                "select count(*) from Acquisition a where a.evtDevRef.unid = :dev and a.devAspect = :aspect"
                        + acctClause(accountUnid, "a"))
                .setParameter("dev", devUnid).setParameter("aspect", aspect);
        setAcct(q, accountUnid);
        Object count = q.uniqueResult();
        // The count is read as a `Number`, and a null or zero result means no such point.
        return count != null && ((Number) count).longValue() > 0;
    }

    private @CheckForNull Object[] latestDataPoint(@NonNull Session session, @CheckForNull Integer accountUnid, int devUnid, @NonNull DevAspect aspect) {
        Query<?> q = session.createQuery(
                "select dp.hwTime, dp.cookedValue from DataPoint dp"
                        + " where dp.acquisition.evtDevRef.unid = :dev and dp.acquisition.devAspect = :aspect"
                        + acctClause(accountUnid, "dp.acquisition")
                        + " order by dp.hwTime desc")
                .setParameter("dev", devUnid).setParameter("aspect", aspect).setMaxResults(1);
        setAcct(q, accountUnid);
        List<Object[]> list = (List<Object[]>) q.list();
        return list.isEmpty() ? null : list.get(0);
    }

    private static @CheckForNull Units unitsOf(@NonNull Sensor sensor, @NonNull DevAspect aspect) {
        // A missing sensor config, range map or range for this aspect all yield null units.
        if (sensor.getSensorConfig() == null || sensor.getSensorConfig().getAnalogSensorRanges() == null) {
            return null;
        }
        AnalogSensorRange range = sensor.getSensorConfig().getAnalogSensorRanges().get(aspect);
        return (range == null) ? null : range.getUnits();
    }

    private @CheckForNull ValueQuality liveQuality(@NonNull Session session, int devUnid, @NonNull DevAspect aspect) {
        try {
            // Quality comes from the live device state record, not from the stored data point.
            DevStateRecord record = dbFacade.getDevStateRecord(session, devUnid);
            if (record == null || record.getDevState() == null) {
                return null;
            }
            DevAspectState aspectState = record.getDevState().getDevAspectStates().get(aspect);
            return (aspectState == null) ? null : aspectState.getValueQuality();
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.trace("liveQuality failed for dev " + devUnid, e);
            }
            return null;
        }
    }

    // --- naming / time ------------------------------------------------------

    private static @NonNull String pointHref(int devUnid, @NonNull DevAspect aspect) {
        // Uses `name()` so the href round-trips through `DevAspect.valueOf` in `pointOrHistory`.
        return "/obix/point/" + devUnid + "/" + aspect.name();
    }

    private static @NonNull String disName(@CheckForNull String devName, @NonNull DevAspect aspect) {
        String base = (devName == null) ? "" : devName;
        // A null or empty device name yields just the aspect name; otherwise the name and aspect
        // are joined by a space.
        return base.isEmpty() ? aspect.name() : base + " " + aspect.name();
    }

    private static @NonNull String iso(@NonNull Date date, @NonNull ZoneId zone) {
        // Formats with the zone's offset at that instant, so times on either side of a DST change
        // carry different offsets.
        return ZonedDateTime.ofInstant(date.toInstant(), zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * history range: {@code range=} is a date ({@code YYYY-MM-DD}), a date pair
     * ({@code YYYY-MM-DD,YYYY-MM-DD}), the keywords {@code today}/{@code yesterday},
     * or empty (last 24 h).
     */
    @SuppressWarnings("JavaTimeDefaultTimeZone")
    private static @NonNull Date[] parseRange(@CheckForNull String range) {
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        // An empty or missing parameter gives a rolling 24-hour window ending now, not a calendar
        // day.
        if (range == null || range.isEmpty()) {
            return new Date[]{Date.from(now.minusDays(1).toInstant()), Date.from(now.toInstant())};
        }
        String trimmed = range.trim();
        if ("today".equalsIgnoreCase(trimmed)) {
            return dayRange(now.toLocalDate(), now.toLocalDate(), zone);
        }
        if ("yesterday".equalsIgnoreCase(trimmed)) {
            return dayRange(now.toLocalDate().minusDays(1), now.toLocalDate().minusDays(1), zone);
        }
        // A blank value such as spaces trims to empty, gives one empty part, and fails to parse.
        // Three or more parts fall through to the final throw.
        String[] parts = trimmed.split(",");
        try {
            if (parts.length == 1) {
                LocalDate d = LocalDate.parse(parts[0].trim());
                return dayRange(d, d, zone);
            }
            if (parts.length == 2) {
                // A first date later than the second gives an end before the start, so the history
                // query matches no rows.
                return dayRange(LocalDate.parse(parts[0].trim()), LocalDate.parse(parts[1].trim()), zone);
            }
        } catch (RuntimeException e) {
            throw new ObixRequestException("Invalid range: " + range);
        }
        throw new ObixRequestException("Invalid range: " + range);
    }

    /** [fromDate .. toDate] inclusive, expressed as [start-of-from, start-of-day-after-to). */
    private static @NonNull Date[] dayRange(@NonNull LocalDate from, @NonNull LocalDate to, @NonNull ZoneId zone) {
        // For from=to=D this gives [D 00:00, D+1 00:00) in the given zone, which is 23 or 25 hours
        // long on DST change days.
        return new Date[]{
                Date.from(from.atStartOfDay(zone).toInstant()),
                Date.from(to.plusDays(1).atStartOfDay(zone).toInstant())
        };
    }

    // --- response writers ---------------------------------------------------

    /** A request-level fault (bad href / aspect / range), surfaced as HTTP 400 with a bad-uri obix err. */
    private static final class ObixRequestException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        ObixRequestException(String message) {
            super(message);
        }
    }

    private void writeObix(@NonNull HttpServletResponse response, @NonNull ObixXml obj) throws IOException {
        // Status and content type are set before the body is written; the UTF-8 bytes match the
        // charset in `CONTENT_TYPE_XML`.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_XML);
        OutputStream out = response.getOutputStream();
        out.write(obj.toDocument().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void writeError(@NonNull HttpServletResponse response, int status, @NonNull String contract, @NonNull String display) throws IOException {
        // Same framing as `writeObix`, but with the given status and an err document; the display
        // text is logged only at debug.
        response.setStatus(status);
        response.setContentType(CONTENT_TYPE_XML);
        OutputStream out = response.getOutputStream();
        out.write(ObixXml.err(contract, display).toDocument().getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("obix error %d: %s", status, display));
        }
    }
}
