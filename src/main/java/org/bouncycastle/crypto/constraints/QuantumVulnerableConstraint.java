package org.bouncycastle.crypto.constraints;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.CryptoServiceConstraintsException;
import org.bouncycastle.crypto.CryptoServiceProperties;
import org.bouncycastle.crypto.CryptoServicePurpose;
import org.bouncycastle.util.Strings;

/**
 * A {@link ServicesConstraint} applying a schedule to quantum-vulnerable services: usage is logged once the
 * 'deprecated' date is reached and disallowed once the 'disallowed' date is reached, optionally still permitting
 * legacy purposes (verification and decryption) after that.  Services named as exceptions are not constrained.
 */
public class QuantumVulnerableConstraint extends ServicesConstraint
{
    /**
     * The start of 2031 (UTC), the default date after which use of quantum-vulnerable services is deprecated
     * and logged.
     */
    public static final Date NIST_DEPRECATED_AFTER = startOfYear(2031);

    /**
     * The start of 2036 (UTC), the default date after which use of quantum-vulnerable services is disallowed.
     */
    public static final Date NIST_DISALLOWED_AFTER = startOfYear(2036);

    private final static Date ALWAYS = new Date(0); // Jan 1, 1970
    private final static Date NEVER = new Date(Long.MAX_VALUE); // latest representable date

    private final Date deprecatedAfter;
    private final Date disallowedAfter;
    private final boolean allowLegacyUse;
    private final boolean timetabled;

    /**
     * Construct an instance using {@link #NIST_DEPRECATED_AFTER} and {@link #NIST_DISALLOWED_AFTER}, permitting
     * legacy use after the disallowed date, with no exceptions.
     */
    public QuantumVulnerableConstraint()
    {
        this(NIST_DEPRECATED_AFTER, NIST_DISALLOWED_AFTER, Collections.EMPTY_SET);
    }

    /**
     * Construct an instance which imposes the specified time schedule upon the use of any quantum-vulnerable services.
     * For a schedule based on the NIST recommended restrictions, use
     * {@link #NIST_DEPRECATED_AFTER} and {@link #NIST_DISALLOWED_AFTER}.
     * For no restrictions at all, use {@link #logOnly()}.
     *
     * @param deprecatedAfter the cut-off date for log-only usage
     * @param disallowedAfter the cut-off date for all usage
     * @param exceptions      any algorithms which are neither blocked nor logged
     */
    public QuantumVulnerableConstraint(Date deprecatedAfter, Date disallowedAfter, Set exceptions)
    {
        this(deprecatedAfter, disallowedAfter, true, exceptions);
    }

    /**
     * Construct an instance which imposes the specified time schedule upon the use of any quantum-vulnerable services.
     * For no restrictions at all, use {@link #logOnly(Set)}.
     *
     * @param deprecatedAfter the cut-off date for log-only usage
     * @param disallowedAfter the cut-off date for all usage
     * @param legacyUseOnly   if true, after the 'disallowed' date still permit (and log) use for the purposes ANY,
     *                        VERIFYING, DECRYPTION and VERIFICATION
     * @param exceptions      any algorithms which are neither blocked nor logged
     */
    public QuantumVulnerableConstraint(Date deprecatedAfter, Date disallowedAfter, boolean legacyUseOnly, Set exceptions)
    {
        this(deprecatedAfter, disallowedAfter, legacyUseOnly, exceptions, true);
    }

    /**
     * The timetabled flag only controls whether the rejection message names the disallowed date;
     * the factory policies pass false because their dates are the fixed ALWAYS or NEVER markers,
     * not a real schedule.
     */
    private QuantumVulnerableConstraint(Date deprecatedAfter, Date disallowedAfter, boolean legacyUseOnly, Set exceptions, boolean timetabled)
    {
        super(exceptions);

        if (deprecatedAfter == null || disallowedAfter == null)
        {
            throw new NullPointerException("dates cannot be null");
        }
        // Equal dates are accepted: with disallowedAfter equal to deprecatedAfter there is no
        // log-only window, so checks go straight from permitted to the disallowed rules.
        if (disallowedAfter.before(deprecatedAfter))
        {
            throw new IllegalArgumentException("disallowedAfter cannot precede deprecatedAfter");
        }

        // Defensive copies: Date is mutable, so a caller changing the passed instances later
        // cannot shift this schedule.
        this.deprecatedAfter = new Date(deprecatedAfter.getTime());
        this.disallowedAfter = new Date(disallowedAfter.getTime());
        this.allowLegacyUse = legacyUseOnly;
        this.timetabled = timetabled;
    }

    /**
     * Construct an instance based on a named policy.
     * For policies with more flexibility, explicitly construct the instance using one of the constructors
     *
     * @param policy one of
     * <ul>
     * <li>nist (logged from 2031; blocked from 2036 except for legacy use)</li>
     * <li>legacy (blocked from now except for legacy use)</li>
     * <li>reject (blocked for any use from now)</li>
     * <li>log (no restrictions, usage is logged)</li>
     * <li>none (returns null - no constraints applied))</li>
     * </ul>
     */
    public static QuantumVulnerableConstraint forPolicy(String policy)
    {
        // A null policy throws NullPointerException here; matching ignores case and surrounding
        // whitespace, so " NIST " selects the nist policy.
        String p = Strings.toLowerCase(policy.trim());
        if (p.equals("nist"))
        {
            return new QuantumVulnerableConstraint();
        }
        else if (p.equals("log"))
        {
            return logOnly();
        }
        else if (p.equals("legacy"))
        {
            return legacyUseOnly();
        }
        else if (p.equals("reject"))
        {
            return rejectAll();
        }
        else if (p.equals("none"))
        {
            // Callers must handle null, which means no quantum-vulnerable constraint is installed
            // at all.
            return null;
        }
        // The original, untrimmed string is reported so the caller sees exactly what was passed.
        throw new IllegalArgumentException("unknown quantum-vulnerable policy: " + policy);
    }

    /**
     * Permit quantum-vulnerable services to be used only for validation of historical signatures and decryption of
     * historical ciphers.
     */
    public static QuantumVulnerableConstraint legacyUseOnly()
    {
        return legacyUseOnly(Collections.EMPTY_SET);
    }

    /**
     * See {@link #legacyUseOnly()}.  Specified algorithms are allowed unrestricted use.
     * @param exceptions a possibly empty set of algorithms to grant full unrestricted use
     */
    public static QuantumVulnerableConstraint legacyUseOnly(Set exceptions)
    {
        // Both dates at the epoch mean any current time is past the disallowed date, so every
        // non-exception use falls to the legacy-purpose test.
        return new QuantumVulnerableConstraint(ALWAYS, ALWAYS, true, exceptions, false);
    }

    /**
     * Permit use of all quantum-vulnerable services, but log all instances of such usage.
     */
    public static QuantumVulnerableConstraint logOnly()
    {
        return logOnly(Collections.EMPTY_SET);
    }

    /**
     * See {@link #logOnly()}.  Specified algorithms are allowed unrestricted use.
     * @param exceptions a possibly empty set of algorithms to grant full unrestricted use
     */
    public static QuantumVulnerableConstraint logOnly(Set exceptions)
    {
        // A disallowed date of Long.MAX_VALUE is never reached, so after the epoch every use lands
        // in the logging branch and none is rejected.
        return new QuantumVulnerableConstraint(ALWAYS, NEVER, true, exceptions, false);
    }

    /**
     * Block the use of all quantum-vulnerable services in this ecosystem right now.
     */
    public static QuantumVulnerableConstraint rejectAll()
    {
        return rejectAll(Collections.EMPTY_SET);
    }

    /**
     * See {@link #rejectAll()}.  Specified algorithms are allowed unrestricted use.
     * @param exceptions a possibly empty set of algorithms to grant full unrestricted use
     */
    public static QuantumVulnerableConstraint rejectAll(Set exceptions)
    {
        // Same dates as legacyUseOnly but with legacy use off, so every non-exception
        // quantum-vulnerable use throws.
        return new QuantumVulnerableConstraint(ALWAYS, ALWAYS, false, exceptions, false);
    }

    private static Date startOfYear(int year)
    {
        // UTC with clear() removes the default time zone and the current time-of-day fields, so
        // startOfYear(2031) is exactly 2031-01-01T00:00:00Z on every host.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, Calendar.JANUARY, 1);
        return cal.getTime();
    }

    @Override
    public void check(CryptoServiceProperties service)
    {
        // Services that are not quantum-vulnerable, or whose name is in the exception set, pass
        // with neither logging nor any date test.
        if (!ConstraintUtils.isQuantumVulnerable(service) || isException(service.getServiceName()))
        {
            return;
        }

        // The clock is read on every check, so one instance changes behaviour as the dates pass
        // without being rebuilt.
        Date usingAt = new Date();
        // before() is strict, so a check at exactly deprecatedAfter already counts as deprecated;
        // likewise for disallowedAfter below.
        if (usingAt.before(deprecatedAfter))
        {
            return; // not yet deprecated
        }

        if (usingAt.before(disallowedAfter))
        {
            // The guard skips building the message string when INFO logging is off.
            if (LOG.isLoggable(Level.INFO))
            {
                LOG.info(
                  "usage of deprecated quantum-vulnerable service " + service.getServiceName() +
                    " for " + service.getPurpose());
            }
            return;
        }

        CryptoServicePurpose purpose = service.getPurpose();
        // ANY counts as a legacy purpose, so a service declared for ANY is still permitted, with
        // logging, after the disallowed date.
        if (allowLegacyUse && (purpose == CryptoServicePurpose.ANY ||
          purpose == CryptoServicePurpose.VERIFYING ||
          purpose == CryptoServicePurpose.DECRYPTION ||
          purpose == CryptoServicePurpose.VERIFICATION))
        {
            if (LOG.isLoggable(Level.INFO))
            {
                LOG.info(
                  "legacy use of disallowed quantum-vulnerable service " + service.getServiceName() +
                    " for " + purpose);
            }
            return;
        }

        // Reached only past the disallowed date when legacy use is off or the purpose is not a
        // legacy one, such as signing or encryption.
        throw new CryptoServiceConstraintsException(
          "quantum-vulnerable service " + service.getServiceName() + " is disallowed for " +
            purpose +
            (timetabled ? " after " + disallowedAfter : ""));
    }
}
