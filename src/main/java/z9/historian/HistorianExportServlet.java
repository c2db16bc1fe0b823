/*
 * Answers requests for historical data points. handle resolves the authenticated user, the op
 * taken from the URI and the query parameters, then export runs one HQL query over DataPoint in a
 * fresh session and streams the rows as CSV or NDJSON. parseRange and dayRange turn the date
 * parameters into a half-open start/end interval of instants in the system time zone. A failed
 * user lookup gives 403, an unknown op 404 and bad parameters 400. A failure during export gives
 * 500 only if the response is not yet committed. GET and POST are handled identically.
 */
package z9.historian;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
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
import org.json.JSONObject;

import z9.config.WebServerConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.obfuscation.Obfuscate;
import z9.om.dev.state.DevAspect;
import z9.om.evt.EvtAccountRef;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;

/**
 * HTTP servlet exposing the historical-data export. One unified URI:
 *
 * <pre>
 *   GET /historian/export?range=today
 *   GET /historian/export?range=yesterday
 *   GET /historian/export?range=YYYY-MM-DD,YYYY-MM-DD
 *   GET /historian/export?start=YYYY-MM-DD&amp;end=YYYY-MM-DD
 *   GET /historian/export?range=today&amp;format=ndjson
 * </pre>
 *
 * <p>Each row of output is a single (timestamp, devUnid, devName, aspect,
 * value) sample. CSV is the default format; NDJSON is selected via
 * {@code format=ndjson}. Optional {@code dev} and {@code aspect} parameters
 * narrow the result, and callers bound to an account only see that account's
 * data. A {@code maxRows} cap protects the database and the wire (default
 * 50 000) -- when reached, the response stops and a
 * {@code X-Historian-Truncated: true} header communicates this.
 */
@Obfuscate
public class HistorianExportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(HistorianExportServlet.class, "z9.historian", "HistorianExportServlet");
	/**
	 * Shared with the driver's mount path and with opFromUri, so changing it moves both the mount
	 * point and the prefix the op is parsed from.
	 */
	public static final String PATH = "historian";

	/**
	 * The transient fields are left out if the servlet, which is Serializable as an HttpServlet,
	 * is ever serialized.
	 */
	private final transient Z9DaemonGlobals daemonGlobals;
	private final WebServerConfig webServerConfig;
	private final transient DbFacade dbFacade;
	/**
	 * Cap on data rows written per response. The driver always passes a positive value.
	 */
	private final int maxRows;

	public HistorianExportServlet(@NonNull Z9DaemonGlobals daemonGlobals, @NonNull WebServerConfig webServerConfig, int maxRows) {
		this.daemonGlobals = daemonGlobals;
		this.webServerConfig = webServerConfig;
		// Each servlet has its own DbFacade; sessions are opened per request in export, not here.
		this.dbFacade = new DbFacade(logger, daemonGlobals);
		this.maxRows = maxRows;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response);
	}

	private void handle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws IOException {
		final WebAppAuthenticatedUser user;
		// An exception from the user lookup is handled like a missing user: it is logged and
		// answered with 403.
		try {
			user = WebAppRestrictionEnforcer.getWebAppAuthenticatedUser(webServerConfig, request);
		} catch (Exception e) {
			logger.warn("historian auth failure", e);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Authentication required");
			return;
		}
		if (user == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Authentication required");
			return;
		}
		// A URI such as /historian/export/x yields "export". Anything else, including /historian/
		// with nothing after it, gets 404.
		final String op = opFromUri(request.getRequestURI());
		if (!op.equals("export")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown op: " + op);
			return;
		}
		final EvtAccountRef accountRef = user.getEvtAccountRef();
		// A user with no account ref gets no account filter. A user with one gets a filter on that
		// account's unid in export.
		final Integer accountUnid = accountRef == null ? null : accountRef.getUnid();
		// Any format other than ndjson (case-insensitive), including no format parameter, gives
		// CSV.
		final boolean ndjson = "ndjson".equalsIgnoreCase(request.getParameter("format"));
		final Date[] range;
		final Integer dev;
		final DevAspect aspect;
		// Unparseable dates, a non-integer dev or an unknown DevAspect name all throw
		// RuntimeExceptions here. They become a 400 carrying the exception message.
		try {
			range = parseRange(request.getParameter("range"), request.getParameter("start"), request.getParameter("end"));
			dev = request.getParameter("dev") == null ? null : Integer.valueOf(request.getParameter("dev").trim());
			aspect = request.getParameter("aspect") == null ? null : DevAspect.valueOf(request.getParameter("aspect").trim());
		} catch (RuntimeException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid parameter: " + e.getMessage());
			return;
		}
		// Once rows have been flushed the response is committed. A later failure is then only
		// logged, and the client may receive a partial body.
		try {
			export(response, accountUnid, range[0], range[1], dev, aspect, ndjson);
		} catch (Exception e) {
			logger.warn("historian export failed", e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
			}
		}
	}

	private void export(@NonNull HttpServletResponse response,
						@CheckForNull Integer accountUnid,
						@NonNull Date start, @NonNull Date end,
						@CheckForNull Integer dev, @CheckForNull DevAspect aspect,
						boolean ndjson) throws IOException {
		final ZoneId zone = ZoneId.systemDefault();
		Session session = dbFacade.openSession();
		try {
			// The select list fixes five columns in an order that the row loop reads by index.
			// Changing it means changing those casts too.
			final StringBuilder hql = new StringBuilder(
					"select dp.hwTime, dp.acquisition.evtDevRef.unid, dp.acquisition.evtDevRef.name, dp.acquisition.devAspect, dp.cookedValue " +
							"from DataPoint dp where dp.hwTime >= :start and dp.hwTime < :end");
			// Each optional filter appends its clause here and binds its parameter below under the
			// same condition. The two must stay paired, or the query fails on an unbound or
			// unknown parameter.
			if (accountUnid != null) {
				hql.append(" and dp.acquisition.evtAccountRef.unid = :acct");
			}
			if (dev != null) {
				hql.append(" and dp.acquisition.evtDevRef.unid = :dev");
			}
			if (aspect != null) {
				hql.append(" and dp.acquisition.devAspect = :aspect");
			}
			// Ascending hwTime keeps the output chronological and means truncation keeps the
			// earliest rows.
			hql.append(" order by dp.hwTime asc");
			final Query<?> q = session.createQuery(hql.toString())
					.setParameter("start", start)
					.setParameter("end", end)
					.setMaxResults(maxRows + 1);
			if (accountUnid != null) { q.setParameter("acct", accountUnid); }
			if (dev != null) { q.setParameter("dev", dev); }
			if (aspect != null) { q.setParameter("aspect", aspect); }
			@SuppressWarnings("unchecked")
			final List<Object[]> rows = (List<Object[]>) q.list();
			final boolean truncated = rows.size() > maxRows;
			final int count = truncated ? maxRows : rows.size();
			// Status, content type and the truncation header are set before any body bytes, since
			// headers can no longer change once the response is committed.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(ndjson ? "application/x-ndjson; charset=utf-8" : "text/csv; charset=utf-8");
			if (truncated) { response.setHeader("X-Historian-Truncated", "true"); }
			// The writer is flushed in the finally block but never closed, so rows written before
			// an exception still reach the output stream.
			final Writer w = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
			try {
				if (!ndjson) {
					// The CSV header line is written even when there are no rows; NDJSON output is
					// then empty.
					w.write("timestamp,devUnid,devName,aspect,value\n");
				}
				for (int i = 0; i < count; i++) {
					final Object[] r = rows.get(i);
					final String ts = iso((Date) r[0], zone);
					final int devUnid = ((Number) r[1]).intValue();
					final String devName = (String) r[2];
					final DevAspect asp = (DevAspect) r[3];
					final BigDecimal val = (BigDecimal) r[4];
					if (ndjson) {
						final JSONObject o = new JSONObject();
						o.put("ts", ts);
						o.put("devUnid", devUnid);
						o.put("devName", devName == null ? JSONObject.NULL : devName);
						o.put("aspect", asp == null ? JSONObject.NULL : asp.name());
						// NDJSON converts the value to double, while CSV keeps the exact decimal
						// through toPlainString; for example, 1E+3 is written as 1000 in CSV.
						o.put("value", val == null ? JSONObject.NULL : val.doubleValue());
						w.write(o.toString());
						w.write('\n');
					} else {
						w.write(ts); w.write(',');
						w.write(Integer.toString(devUnid)); w.write(',');
						// Only devName goes through csv(). Enum names and plain numbers cannot
						// contain commas or quotes, so they are written raw.
						w.write(csv(devName)); w.write(',');
						w.write(asp == null ? "" : asp.name()); w.write(',');
						w.write(val == null ? "" : val.toPlainString());
						w.write('\n');
					}
				}
			} finally {
				w.flush();
			}
		} finally {
			dbFacade.closeSession(session);
		}
	}

	// ---- helpers ---------------------------------------------------------

	@NonNull
	private static String opFromUri(@NonNull String uri) {
		// Strips "/historian/" and keeps the segment up to the next slash, so
		// /historian/export/extra gives "export". A URI without that prefix is searched as-is, so
		// /app/historian/export gives "" because its first slash is at index 0.
		final String prefix = "/" + PATH + "/";
		final String op = uri.startsWith(prefix) ? uri.substring(prefix.length()) : uri;
		final int slash = op.indexOf('/');
		return slash >= 0 ? op.substring(0, slash) : op;
	}

	@NonNull
	private static String iso(@CheckForNull Date date, @NonNull ZoneId zone) {
		// A null date becomes an empty string. Any other date is written in the system zone as an
		// ISO date-time with a numeric offset such as +01:00.
		return date == null ? "" : ZonedDateTime.ofInstant(date.toInstant(), zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	@NonNull
	private static String csv(@CheckForNull String s) {
		// Null and empty both give an empty field.
		if (s == null || s.isEmpty()) { return ""; }
		// Quotes the value only when it holds a comma, quote, CR or LF, and doubles inner quotes,
		// so a,"b becomes "a,""b".
		if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
			return '"' + s.replace("\"", "\"\"") + '"';
		}
		return s;
	}

	/**
	 * Parses the {@code range=today|yesterday|YYYY-MM-DD|YYYY-MM-DD,YYYY-MM-DD}
	 * shorthand or the explicit {@code start=...&end=...} pair into a
	 * start/end pair in the system zone, padded to day boundaries.
	 */
	@NonNull
	private static Date[] parseRange(@CheckForNull String range, @CheckForNull String startParam, @CheckForNull String endParam) {
		final ZoneId zone = ZoneId.systemDefault();
		// now is read once, so today, yesterday and the 24-hour default all use the same instant.
		final ZonedDateTime now = ZonedDateTime.now(zone);
		// A non-empty start wins over range. A missing or empty end makes it a single-day range
		// covering start.
		if (startParam != null && !startParam.isEmpty()) {
			final LocalDate from = LocalDate.parse(startParam.trim());
			final LocalDate to = (endParam == null || endParam.isEmpty()) ? from : LocalDate.parse(endParam.trim());
			return dayRange(from, to, zone);
		}
		// With neither start nor range, the code after this block returns the 24 hours ending at
		// now, not a calendar day.
		if (range != null && !range.isEmpty()) {
			final String trimmed = range.trim();
			if ("today".equalsIgnoreCase(trimmed)) {
				return dayRange(now.toLocalDate(), now.toLocalDate(), zone);
			}
			if ("yesterday".equalsIgnoreCase(trimmed)) {
				return dayRange(now.toLocalDate().minusDays(1), now.toLocalDate().minusDays(1), zone);
			}
			// One date gives that single day. Two comma-separated dates give the first through the
			// second inclusive, and any parts after the second are not read.
			final String[] parts = trimmed.split(",");
			if (parts.length == 1) {
				final LocalDate d = LocalDate.parse(parts[0].trim());
				return dayRange(d, d, zone);
			}
			return dayRange(LocalDate.parse(parts[0].trim()), LocalDate.parse(parts[1].trim()), zone);
		}
		// default: last 24 hours
		return new Date[] { Date.from(now.minusDays(1).toInstant()), Date.from(now.toInstant()) };
	}

	@NonNull
	private static Date[] dayRange(@NonNull LocalDate from, @NonNull LocalDate to, @NonNull ZoneId zone) {
		// The end is the start of the day after "to", so the half-open interval covers "to" in
		// full. When from equals to it spans one calendar day, which is 23 or 25 hours across a
		// DST change.
		return new Date[] {
				Date.from(from.atStartOfDay(zone).toInstant()),
				Date.from(to.plusDays(1).atStartOfDay(zone).toInstant()),
		};
	}
}
