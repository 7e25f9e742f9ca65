/*
 * Stand-in for the management server, the product's own backend, which can't be had. It is a small HTTP
 * server on 127.0.0.1 (PlainHttp) that answers every call the client makes from in-memory state and the
 * request; nothing is a fixed reply. Every answer is HTTP 200 with one JSON object holding "status" and
 * "message" (the client parses only HTTP 200, and most handlers read "message"), except the network
 * test's download, the wallpaper image and the upload endpoints' bodies. The app reaches it only through
 * its own management URL setting (NuboParams / ClientApp.Params.setMgmtURL); tests and the launcher
 * start it and pass url() to that setting.
 *
 * State: users by email (name, phone, the auth setup an admin would choose, passcode and its lock and
 * reset state, biometric token, OTP seed or SMS code, disabled flag); activations by activation key (one
 * per activate call: device, user, approved or expired, login token); sessions (96-character ids, one per
 * device and user); the links and codes "sent" by mail or SMS, each of which approves one pending thing
 * (an activation, an unlock or a reset) when followed. What a person does outside the app is done through
 * this class: it prints, with the prefix "[mgmt]", the mails and SMS it would send; the printed link is
 * one GET to this server, and the same is offered as Java methods (approveActivation, unlock,
 * approveReset). Any path prefix before an endpoint name is accepted, so "<url>/dc2" can stand for a
 * second management URL (for the 301 redirect) that shares the state. A phone activation's owner id
 * ("<number>@<default domain>", the domain may be empty) stands for the user with that phone number.
 * A virtual user's activation (an email starting "va_", the hidden-app mode's user) is approved at once.
 */
package stubs.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.PlainHttp.Json;
import stubs.server.PlainHttp.Request;
import stubs.server.PlainHttp.Response;

public final class MgmtStandIn {

    /** Wrong passcodes in a row that lock the user. */
    public static final int MAX_WRONG_PASSCODES = 3;
    /** The validate message the client matches for a device that is not the activated one. */
    public static final String DEVICE_MISMATCH =
            "device ID recived from client doesnt indentical to the one in activation table";
    public static final String ADMIN_NAME = "Org Admin";
    public static final String ADMIN_EMAIL = "admin@example.com";
    public static final String ORG_NAME = "Example Org";

    /** A file received by an upload endpoint. */
    public static final class Upload {
        public final String email;
        public final String name;
        public final long size;
        public final String destPath;

        Upload(String email, String name, long size, String destPath) {
            this.email = email;
            this.name = name;
            this.size = size;
            this.destPath = destPath;
        }
    }

    /** A session started by /startsession, for the gateway stand-in. */
    public static final class Session {
        public final String id;
        public final String email;
        public final String deviceId;
        public final String audioToken;

        Session(String id, String email, String deviceId, String audioToken) {
            this.id = id;
            this.email = email;
            this.deviceId = deviceId;
            this.audioToken = audioToken;
        }
    }

    private static final class User {
        final String email;
        String firstName = "";
        String lastName = "";
        String jobTitle = "";
        String phone; // digits only
        boolean smsApproval;
        boolean disabled;
        int clientAuthType = 1;
        int passcodeType = 0;
        int passcodeMinChars = 6;
        int secondAuthMethod = 1;
        int otpType = 0;
        String secondFactor = "none";
        String authType = "";
        String directoryUser;
        String directoryPassword;
        String passcode;
        boolean passcodeExpired;
        int wrongPasscodes;
        boolean locked;
        int resetPending; // 0, or 100 passcode / 101 biometric / 102 OTP
        String biometricToken;
        String otpSeed;
        String smsOtp;
        long smsOtpSent;
        int otpTries;
        long otpLastWrong;

        User(String email) {
            this.email = email;
        }

        int approvalType() {
            return smsApproval ? 3 : 0;
        }
    }

    private static final class Activation {
        final String key;
        final String deviceId;
        final String email;
        final int approvalType;
        boolean approved;
        boolean expired;
        String loginToken;

        Activation(String key, String deviceId, String email, int approvalType) {
            this.key = key;
            this.deviceId = deviceId;
            this.email = email;
            this.approvalType = approvalType;
        }
    }

    /** A mailed link and (for users with a phone) an SMS code; either one approves the same thing. */
    private static final class Approval {
        final String kind; // "activation", "unlock" or "reset"
        final String email;
        final String activationKey;
        final String linkToken;
        final String smsCode;

        Approval(String kind, String email, String activationKey, String linkToken, String smsCode) {
            this.kind = kind;
            this.email = email;
            this.activationKey = activationKey;
            this.linkToken = linkToken;
            this.smsCode = smsCode;
        }
    }

    /** Endpoint names, longest first where one ends with another. */
    private static final String[] ENDPOINTS = {
            "/client/auth/activate", "/client/auth/validate", "/activate", "/activationLink", "/validate",
            "/getClientConf", "/sendEmailForUnknownJobTitle", "/checkPasscode", "/setPasscode",
            "/resetPasscode", "/resendUnlockPasswordLink", "/checkBiometric", "/checkOtpAuth",
            "/resendOtpCode", "/authenticateUser", "/closeOtherSessions", "/logoutUser", "/startsession",
            "/declineCall", "/getResource", "/checkStreamsFile", "/html/player/10MB.dat",
            "/checkFidoAuth", "/reregisterFidoAuth", "/track/trackAPI",
            "/file/uploadDummyFile", "/file/uploadToLoginToken", "/file/uploadFileToLoginToken"};

    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern FILE_CONTENT = Pattern.compile("\"fileContent\"\\s*:\\s*\"([^\"]*)\"");

    private final SecureRandom random = new SecureRandom();
    private final PlainHttp http = new PlainHttp("[mgmt]", this::handle);
    private final Map<String, User> users = new HashMap<>();
    /** Owner ids the client sent (a phone number's) -> the email of the user they stand for. */
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, Activation> activations = new LinkedHashMap<>();
    private final Map<String, Activation> loginTokens = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Set<String> disabledDevices = new HashSet<>();
    private final List<Approval> approvals = new ArrayList<>();
    private final Map<String, String> lastLinks = new HashMap<>();
    private final Map<String, String> lastSmsCodes = new HashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> tracked = new ArrayList<>();
    private final Map<String, byte[]> resources = new HashMap<>();
    private final Set<String> streamFiles = new HashSet<>();
    private String wallpaperPath;
    private byte[] wallpaper;
    private String gatewayHost;
    private int gatewayPort;
    private int platformVersion = 400;
    private String minPlayerVersion;
    private boolean dataCenterAvailable = true;
    private String redirectUrl;
    private int otpTimeoutSeconds = 120;
    private int otpMaxTries = 3;
    private int port;

    // ---------------------------------------------------------------- lifecycle and configuration

    /** Starts listening on 127.0.0.1:port (0 = any free port); returns the bound port. */
    public int start(int port) throws IOException {
        int bound = http.start(port);
        synchronized (this) {
            this.port = bound;
        }
        System.out.println("[mgmt] management server stand-in at " + url());
        return bound;
    }

    public void stop() {
        http.stop();
    }

    /** The management URL to give the app, e.g. http://127.0.0.1:41234 */
    public synchronized String url() {
        return "http://127.0.0.1:" + port;
    }

    /** The gateway /startsession hands out; without one, startsession finds no platform (-8). */
    public synchronized void setGateway(String host, int port) {
        gatewayHost = host;
        gatewayPort = port;
    }

    /** platformVersionCode sent by validate (default 400). */
    public synchronized void setPlatformVersion(int versionCode) {
        platformVersion = versionCode;
    }

    /** Players with a lower playerVersion (dotted, e.g. "3.2.80") get "update required" (status 3) from validate. */
    public synchronized void setMinPlayerVersion(String version) {
        minPlayerVersion = version;
    }

    /** While false, activate and validate answer status 8 (data center unavailable). */
    public synchronized void setDataCenterAvailable(boolean available) {
        dataCenterAvailable = available;
    }

    /** The next activate or validate answers 301 with this management URL. */
    public synchronized void redirectOnce(String newMgmtUrl) {
        redirectUrl = newMgmtUrl;
    }

    /** otpTimeout and otpMaxTries of getClientConf, which the stand-in also enforces (default 120 s, 3). */
    public synchronized void setOtpLimits(int timeoutSeconds, int maxTries) {
        otpTimeoutSeconds = timeoutSeconds;
        otpMaxTries = maxTries;
    }

    /** Serves image at GET <mgmt><path> and names it as the "wallpaper" client property in validate. */
    public synchronized void setWallpaper(String path, byte[] image) {
        wallpaperPath = path;
        wallpaper = image;
    }

    /** A remote app's resource for /getResource. */
    public synchronized void addResource(String packageName, String fileName, byte[] content) {
        resources.put(packageName + "/" + fileName, content);
    }

    /** A stream file that /checkStreamsFile reports as present. */
    public synchronized void addStreamFile(String streamName) {
        streamFiles.add(streamName);
    }

    // ---------------------------------------------------------------- users, as an admin sets them up

    /** Adds (or updates) a user; phone may be null. */
    public synchronized void addUser(String email, String firstName, String lastName, String phone) {
        User u = users.get(norm(email));
        if (u == null) {
            u = new User(norm(email));
            users.put(u.email, u);
        }
        u.firstName = firstName;
        u.lastName = lastName;
        u.phone = phone == null ? null : digits(phone);
    }

    /**
     * The user's login setup: clientAuthType 1 passcode/password, 2 biometric/OTP, 3 both, 4 either;
     * passcodeType 0 passcode, 1 password; secondAuthMethod 1 biometric, 2 OTP, 3 both; otpType 0 TOTP,
     * 1 SMS; secondFactorAuthType "none" or "otp" (getClientConf).
     */
    public synchronized void setAuth(String email, int clientAuthType, int passcodeType, int passcodeMinChars,
            int secondAuthMethod, int otpType, String secondFactorAuthType) {
        User u = user(email);
        u.clientAuthType = clientAuthType;
        u.passcodeType = passcodeType;
        u.passcodeMinChars = passcodeMinChars;
        u.secondAuthMethod = secondAuthMethod;
        u.otpType = otpType;
        u.secondFactor = secondFactorAuthType;
    }

    /** Sets the user's passcode or password as if chosen earlier; null makes the client choose one. */
    public synchronized void setPasscode(String email, String passcode) {
        User u = user(email);
        u.passcode = passcode;
        u.passcodeExpired = false;
        u.wrongPasscodes = 0;
    }

    /** The passcode must be changed at the next check (status 7). */
    public synchronized void expirePasscode(String email) {
        user(email).passcodeExpired = true;
    }

    /** Devices of this user are approved (and unlocked, reset) by SMS code: deviceapprovaltype 3. */
    public synchronized void setSmsApproval(String email, boolean sms) {
        user(email).smsApproval = sms;
    }

    /** Directory sign-in is required (authenticationRequired) with this account; authType "1", "2" or "3". */
    public synchronized void setDirectoryAccount(String email, String authType, String userName, String password) {
        User u = user(email);
        u.authType = authType;
        u.directoryUser = userName;
        u.directoryPassword = password;
    }

    public synchronized void setUserDisabled(String email, boolean disabled) {
        user(email).disabled = disabled;
    }

    /** Disables (or enables) every device this user has activated. */
    public synchronized void setDeviceDisabled(String email, boolean disabled) {
        for (Activation a : activationsOf(user(email).email)) {
            if (disabled)
                disabledDevices.add(a.deviceId);
            else
                disabledDevices.remove(a.deviceId);
        }
    }

    /** The user's activations expire: validate answers 2 and the client activates again. */
    public synchronized void expireActivation(String email) {
        for (Activation a : activationsOf(user(email).email)) {
            a.expired = true;
            dropLoginToken(a);
        }
    }

    /** The user's login tokens expire: calls with them answer 2 and the client validates again. */
    public synchronized void expireLoginToken(String email) {
        for (Activation a : activationsOf(user(email).email))
            dropLoginToken(a);
    }

    /** The user has a session on another device, so /startsession answers -9 until it is closed. */
    public synchronized void startOtherSession(String email) {
        User u = user(email);
        newSession(u.email, "other-device-" + randomToken(6));
    }

    // ---------------------------------------------------------------- what a person does outside the app

    /** Follows the last activation link mailed to this user; false if none is pending. */
    public synchronized boolean approveActivation(String email) {
        return follow("activation", email);
    }

    /** Follows the last unlock link mailed to this user; false if none is pending. */
    public synchronized boolean unlock(String email) {
        return follow("unlock", email);
    }

    /** Follows the last reset link mailed to this user; false if none is pending. */
    public synchronized boolean approveReset(String email) {
        return follow("reset", email);
    }

    /** The last link mailed to this email, or null. */
    public synchronized String lastLink(String email) {
        return lastLinks.get(norm(email));
    }

    /** The last code sent by SMS to this phone number (any format) or to the user with this email, or null. */
    public synchronized String lastSmsCode(String phoneOrEmail) {
        String byEmail = lastSmsCodes.get(norm(phoneOrEmail));
        return byEmail != null ? byEmail : lastSmsCodes.get(digits(phoneOrEmail));
    }

    /** The TOTP seed (base32) the client registered for this user, or null. */
    public synchronized String otpSeed(String email) {
        return user(email).otpSeed;
    }

    /** The 6-digit RFC 6238 code (HMAC-SHA1, 30 s steps) of a base32 seed at a time. */
    public static String totp(String base32Seed, long timeMillis) {
        byte[] key = base32Decode(base32Seed);
        if (key == null)
            throw new IllegalArgumentException("not base32: " + base32Seed);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000L).array());
            int off = h[h.length - 1] & 0xf;
            int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8)
                    | (h[off + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- what the stand-in received

    /**
     * The query values of the last call to an endpoint (e.g. "/validate"; "/client/auth/..." counts as
     * the plain name), plus ":method", ":prefix" (the path before the endpoint name) and ":body"; null if
     * it was never called.
     */
    public synchronized Map<String, String> lastRequest(String endpoint) {
        Map<String, String> m = lastRequests.get(endpoint);
        return m == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(m));
    }

    /** The tracking events posted to <url>/track/trackAPI (the client's trackDataUrl), JSON text, in order. */
    public synchronized List<String> tracked() {
        return Collections.unmodifiableList(new ArrayList<>(tracked));
    }

    public synchronized List<Upload> uploads() {
        return Collections.unmodifiableList(new ArrayList<>(uploads));
    }

    /** The session with this id, or null. */
    public synchronized Session findSession(String sessionId) {
        return sessions.get(sessionId);
    }

    // ---------------------------------------------------------------- request handling

    private Response handle(Request r) {
        String endpoint = null;
        String prefix = "";
        for (String e : ENDPOINTS) {
            if (r.path.endsWith(e)) {
                endpoint = e.startsWith("/client/auth/") ? e.substring("/client/auth".length()) : e;
                prefix = r.path.substring(0, r.path.length() - e.length());
                break;
            }
        }
        synchronized (this) {
            if (endpoint == null) {
                if (wallpaperPath != null && r.path.endsWith(wallpaperPath))
                    return Response.bytes(wallpaperPath.endsWith(".png") ? "image/png" : "image/jpeg", wallpaper);
                return json(0, "Unknown request " + r.path);
            }
            Map<String, String> seen = new LinkedHashMap<>(r.query);
            seen.put(":method", r.method);
            seen.put(":prefix", prefix);
            if (r.body.length > 0 && !endpoint.startsWith("/file/"))
                seen.put(":body", r.bodyText());
            lastRequests.put(endpoint, seen);

            switch (endpoint) {
                case "/activate": return activate(r);
                case "/activationLink": return activationLink(r);
                case "/validate": return validate(r);
                case "/getClientConf": return getClientConf(r);
                case "/sendEmailForUnknownJobTitle": return unknownJobTitle(r);
                case "/checkPasscode": return checkPasscode(r);
                case "/setPasscode": return setPasscode(r);
                case "/resetPasscode": return resetPasscode(r);
                case "/resendUnlockPasswordLink": return resendUnlockLink(r);
                case "/checkBiometric": return checkBiometric(r);
                case "/checkOtpAuth": return checkOtpAuth(r);
                case "/resendOtpCode": return resendOtpCode(r);
                case "/authenticateUser": return authenticateUser(r);
                case "/closeOtherSessions": return closeOtherSessions(r);
                case "/logoutUser": return logoutUser(r);
                case "/startsession": return startSession(r);
                case "/declineCall": return declineCall(r);
                case "/getResource": return getResource(r);
                case "/checkStreamsFile": return checkStreamsFile(r);
                case "/html/player/10MB.dat": return Response.zeros(10000000L);
                case "/checkFidoAuth": case "/reregisterFidoAuth":
                    return byToken(r) == null ? json(2, "Invalid loginToken") : json(0, "no FIDO server is set up");
                case "/track/trackAPI": tracked.add(r.bodyText()); return json(1, "tracked");
                case "/file/uploadDummyFile": return uploadDummyFile(r);
                case "/file/uploadToLoginToken": return uploadMultipart(r);
                default: return uploadJson(r);
            }
        }
    }

    private Response activate(Request r) {
        if (redirectUrl != null)
            return redirect(new Json());
        if (!dataCenterAvailable)
            return json(8, "data center unavailable");
        String email = norm(r.q("email"));
        String deviceId = r.q("deviceid");
        // a phone owner id is "<number>@<default domain>", and the default domain may be empty
        String local = email.indexOf('@') < 0 ? email : email.substring(0, email.indexOf('@'));
        boolean phoneId = local.matches("\\+?\\d{6,15}");
        if (email.indexOf('@') < 1 || (email.indexOf('@') == email.length() - 1 && !phoneId))
            return json(1, "Invalid email address");
        if (deviceId.isEmpty() || disabledDevices.contains(deviceId))
            return json(5, "Invalid device");

        User u = users.get(email);
        if (u == null && phoneId)
            u = userByPhone(digits(local));
        if (u != null && !u.email.equals(email))
            aliases.put(email, u.email);
        boolean create = !"Y".equals(r.q("alreadyUser"));
        if (u == null) {
            if (!create)
                return json(3, "User not found");
            u = new User(email);
            u.firstName = given(r.q("first"));
            u.lastName = given(r.q("last"));
            u.jobTitle = given(r.q("title"));
            users.put(email, u);
            System.out.println("[mgmt] new user " + email + " (" + u.firstName + " " + u.lastName + ", " + u.jobTitle + ")");
        }
        boolean byPhone = !r.q("phoneNumber").isEmpty() || phoneId;
        if (byPhone) {
            u.smsApproval = true;
            if (!r.q("phoneNumber").isEmpty())
                u.phone = digits(r.q("phoneNumber"));
            else if (u.phone == null)
                u.phone = digits(local);
        }
        Activation a = new Activation(randomToken(32), deviceId, u.email, u.approvalType());
        activations.put(a.key, a);
        // A hidden-app deployment approves its virtual users' devices at once: nobody sees a mail in that mode.
        a.approved = u.email.startsWith("va_");
        if (a.approved)
            System.out.println("[mgmt] activation approved for the virtual user " + u.email);
        else
            send("activation", u, a.key);
        return Response.json(new Json().put("status", 0).put("message", a.approved ? "activation approved" : "activation link sent")
                .put("activationKey", a.key).put("deviceapprovaltype", a.approvalType));
    }

    /** The link in a mail (token) or, with smsActivation=true, the code from an SMS (token). */
    private Response activationLink(Request r) {
        boolean sms = "true".equals(r.q("smsActivation"));
        String email = norm(r.q("email"));
        if (aliases.containsKey(email))
            email = aliases.get(email);
        String token = r.q("token").trim();
        for (int i = approvals.size() - 1; i >= 0; i--) {
            Approval ap = approvals.get(i);
            if (ap.email.equals(email) && token.equals(sms ? ap.smsCode : ap.linkToken)) {
                apply(ap);
                return json(0, ap.kind + " approved");
            }
        }
        return json(1, "Invalid code");
    }

    private Response validate(Request r) {
        if (redirectUrl != null)
            return redirect(validateReply());
        if (!dataCenterAvailable)
            return Response.json(validateReply().put("status", 8).put("message", "data center unavailable"));
        if (minPlayerVersion != null && olderVersion(r.q("playerVersion"), minPlayerVersion))
            return Response.json(validateReply().put("status", 3).put("message", "Player version is not supported, please update"));
        Activation a = activations.get(r.q("activationKey"));
        User u = a == null ? null : users.get(a.email);
        if (a == null || a.expired || u == null)
            return Response.json(validateReply().put("status", 2).put("message", "activation expired"));
        if (!r.q("deviceid").isEmpty() && !r.q("deviceid").equals(a.deviceId))
            return Response.json(validateReply().put("status", 0).put("message", DEVICE_MISMATCH));
        if (u.disabled || disabledDevices.contains(a.deviceId))
            return disabled(validateReply(), u, a);
        Json j = validateReply();
        if (!a.approved)
            return Response.json(j.put("status", 0).put("message", "activation pending").put("deviceapprovaltype", a.approvalType));
        if (u.locked)
            return Response.json(j.put("status", 4).put("message", "user is locked").put("deviceapprovaltype", u.approvalType()));
        if (u.resetPending != 0)
            return Response.json(j.put("status", u.resetPending).put("message", "reset pending").put("deviceapprovaltype", u.approvalType()));

        if (a.loginToken == null) {
            a.loginToken = randomToken(40);
            loginTokens.put(a.loginToken, a);
        }
        j.put("status", 1).put("message", "ok").put("loginToken", a.loginToken)
                .put("firstName", u.firstName).put("lastName", u.lastName).put("jobTitle", u.jobTitle)
                .put("orgName", ORG_NAME).put("sendTrackData", "false").put("authType", u.authType)
                .put("passcodeActivationRequired", u.passcode == null).put("passcodetype", u.passcodeType)
                .put("passcodeminchars", u.passcodeMinChars).put("passcodetypechange", 0)
                .put("clientauthtype", u.clientAuthType).put("secondauthmethod", u.secondAuthMethod)
                .put("otptype", u.otpType).put("canSetBiometricToken", u.biometricToken == null)
                .put("canSetOTPToken", u.otpSeed == null).put("authenticationRequired", u.directoryUser != null)
                .put("disableUserAuthentication", false).put("deviceapprovaltype", u.approvalType());
        // the organization's tracking server is this one: Settings' "Send logs" posts there (sendTrackData stays false)
        j.put("trackDataUrl", url() + "/track/trackAPI");
        if (wallpaperPath != null)
            j.put("clientProperties", new Json().put("wallpaper", wallpaperPath));
        return Response.json(j);
    }

    private Json validateReply() {
        return new Json().put("platformVersionCode", platformVersion).put("photoCompression", 70);
    }

    private Response redirect(Json j) {
        String to = redirectUrl;
        redirectUrl = null;
        return Response.json(j.put("status", 301).put("message", "management URL changed").put("mgmtURL", to));
    }

    private Response getClientConf(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        return Response.json(new Json().put("status", 1).put("message", "ok")
                .put("secondFactorAuthType", u.secondFactor).put("otpTimeout", otpTimeoutSeconds)
                .put("otpMaxTries", otpMaxTries));
    }

    private Response unknownJobTitle(Request r) {
        String title = r.q("jobTitle");
        if (title.isEmpty())
            return json(0, "missing jobTitle");
        System.out.println("[mgmt] mail to " + ADMIN_EMAIL + ": a user chose an unknown job title \"" + title + "\"");
        return json(1, "mail sent");
    }

    private Response checkPasscode(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        if (u.disabled || disabledDevices.contains(a.deviceId))
            return disabled(new Json(), u, a);
        if (u.locked)
            return Response.json(new Json().put("status", 4).put("message", "user is locked")
                    .put("deviceapprovaltype", u.approvalType()));
        if (u.passcode == null)
            return json(0, "passcode is not set");
        if (u.passcode.equals(r.q("passcode"))) {
            u.wrongPasscodes = 0;
            if (u.passcodeExpired)
                return json(7, "passcode expired");
            return Response.json(new Json().put("status", 1).put("message", "ok").put("trId", randomToken(16)));
        }
        u.wrongPasscodes++;
        if (u.wrongPasscodes >= MAX_WRONG_PASSCODES) {
            u.locked = true;
            send("unlock", u, null);
            return Response.json(new Json().put("status", 4).put("message", "too many wrong passcodes, user is locked")
                    .put("deviceapprovaltype", u.approvalType()));
        }
        return json(0, "Invalid passCode");
    }

    private Response setPasscode(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        String passcode = r.q("passcode");
        if (r.has("passcode2") && !r.q("passcode2").equals(passcode))
            return json(0, "The passcodes do not match");
        if (u.passcode != null && !u.passcode.equals(r.q("oldpasscode")))
            return json(0, "The old passcode is wrong");
        if (passcode.equals(u.passcode))
            return json(0, "The new passcode must differ from the old one");
        if (u.passcodeType == 0 && !passcode.matches("\\d+"))
            return json(0, "The passcode must have digits only");
        if (passcode.length() < u.passcodeMinChars)
            return json(0, "The passcode must have at least " + u.passcodeMinChars + " characters");
        u.passcode = passcode;
        u.passcodeExpired = false;
        u.wrongPasscodes = 0;
        return Response.json(new Json().put("status", 1).put("message", "passcode set").put("trId", randomToken(16)));
    }

    /** action 2 cancels (by activationKey); none/3 passcode, 4 biometric, 5 OTP reset (by loginToken). */
    private Response resetPasscode(Request r) {
        String action = r.q("action");
        if (action.equals("2")) {
            Activation a = activations.get(r.q("activationKey"));
            if (a == null)
                return json(0, "Invalid activationKey");
            User u = users.get(a.email);
            u.resetPending = 0;
            dropApprovals("reset", u.email);
            return json(1, "reset canceled");
        }
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        u.resetPending = action.equals("4") ? 101 : action.equals("5") ? 102 : 100;
        send("reset", u, null);
        return Response.json(new Json().put("status", 1).put("message", "reset link sent")
                .put("deviceapprovaltype", u.approvalType()));
    }

    private Response resendUnlockLink(Request r) {
        Activation a = activations.get(r.q("activationKey"));
        if (a == null)
            return json(0, "Invalid activationKey");
        User u = users.get(a.email);
        if (!u.locked)
            return json(0, "The user is not locked");
        send("unlock", u, null);
        return json(1, "unlock link sent");
    }

    private Response checkBiometric(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        String token = r.q("token");
        if (token.isEmpty())
            return json(0, "missing biometric token");
        if (u.biometricToken == null) {
            u.biometricToken = token;
            return json(1, "biometric token registered");
        }
        return u.biometricToken.equals(token) ? json(1, "ok") : json(0, "Invalid biometric token");
    }

    /** OTPCode is a new TOTP seed (registration) or a code: TOTP from the seed, or the SMS code. */
    private Response checkOtpAuth(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        if (u.locked)
            return Response.json(new Json().put("status", 4).put("message", "user is locked")
                    .put("deviceapprovaltype", u.approvalType()));
        String code = r.q("OTPCode").trim();
        String seed = code.replace("=", "");
        if (seed.length() >= 16 && base32Decode(seed) != null) {
            if (u.otpType != 0 || u.otpSeed != null)
                return json(0, "An OTP token is already registered");
            u.otpSeed = seed.toUpperCase(Locale.ROOT);
            u.otpTries = 0;
            System.out.println("[mgmt] TOTP seed registered for " + u.email);
            return json(1, "OTP token registered");
        }
        long now = System.currentTimeMillis();
        // too many wrong codes block the check for the OTP timeout, or until a new SMS code is sent
        if (u.otpTries >= otpMaxTries && now - u.otpLastWrong > otpTimeoutSeconds * 1000L)
            u.otpTries = 0;
        if (u.otpTries >= otpMaxTries)
            return json(30, "Too many OTP tries");
        boolean ok;
        if (u.otpType == 0) {
            if (u.otpSeed == null)
                return json(0, "No OTP token is registered");
            ok = code.equals(totp(u.otpSeed, now)) || code.equals(totp(u.otpSeed, now - 30000L))
                    || code.equals(totp(u.otpSeed, now + 30000L));
        } else {
            if (u.smsOtp == null)
                return json(0, "No OTP code was sent");
            if (now - u.smsOtpSent > otpTimeoutSeconds * 1000L)
                return json(31, "The OTP code has expired");
            ok = code.equals(u.smsOtp);
        }
        if (ok) {
            u.otpTries = 0;
            u.smsOtp = null;
            return json(1, "ok");
        }
        u.otpTries++;
        u.otpLastWrong = now;
        return u.otpTries >= otpMaxTries ? json(30, "Too many OTP tries") : json(0, "Invalid OTP code");
    }

    private Response resendOtpCode(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        if (u.phone == null || u.phone.isEmpty())
            return json(10, "The user has no valid phone number");
        u.smsOtp = String.valueOf(100000 + random.nextInt(900000));
        u.smsOtpSent = System.currentTimeMillis();
        u.otpTries = 0;
        sms(u, "Your one-time password code: " + u.smsOtp, u.smsOtp);
        return json(1, "OTP code sent");
    }

    private Response authenticateUser(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        if (u.directoryUser != null && u.directoryUser.equalsIgnoreCase(r.q("user"))
                && u.directoryPassword.equals(r.q("password")))
            return json(1, "user authenticated");
        return json(0, "Invalid user name or password");
    }

    private Response closeOtherSessions(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        int closed = 0;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.email.equals(a.email) && !s.deviceId.equals(a.deviceId)) {
                it.remove();
                closed++;
            }
        }
        return json(1, closed + " sessions closed");
    }

    private Response logoutUser(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        endSessions(a);
        dropLoginToken(a);
        return json(1, "user logged out" + ("Y".equals(r.q("deleteCacheDeviceData")) ? ", device cache deleted" : ""));
    }

    private Response startSession(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        User u = users.get(a.email);
        if (u.disabled || disabledDevices.contains(a.deviceId))
            return disabled(new Json(), u, a);
        Session mine = null;
        for (Session s : sessions.values()) {
            if (!s.email.equals(a.email))
                continue;
            if (!s.deviceId.equals(a.deviceId))
                return json(-9, "The user has an active session on another device");
            mine = s;
        }
        if (gatewayHost == null)
            return Response.json(new Json().put("status", 0).put("message", "No platform is available")
                    .put("startSessionErrorCode", -8));
        if (mine == null)
            mine = newSession(a.email, a.deviceId);
        return Response.json(new Json().put("status", 1).put("message", "ok").put("gateway", gatewayHost)
                .put("port", gatewayPort).put("sessionid", mine.id).put("isSSL", false)
                .put("audioToken", mine.audioToken));
    }

    private Response declineCall(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        System.out.println("[mgmt] " + a.email + " declined the incoming call");
        return json(1, "call declined");
    }

    private Response getResource(Request r) {
        if (r.q("packageName").isEmpty() || r.q("fileName").isEmpty())
            return json(10, "Invalid resource");
        byte[] content = resources.get(r.q("packageName") + "/" + r.q("fileName"));
        if (content == null)
            return json(1, "resource not found");
        return Response.json(new Json().put("status", 0).put("message", "ok").put("fileName", r.q("fileName"))
                .put("fileContent", Base64.getEncoder().encodeToString(content)));
    }

    private Response checkStreamsFile(Request r) {
        if (byToken(r) == null)
            return json(2, "Invalid loginToken");
        return streamFiles.contains(r.q("streamName")) ? json(1, "file exists") : json(0, "file not found");
    }

    private Response uploadDummyFile(Request r) {
        if (byToken(r) == null)
            return json(2, "Invalid loginToken");
        return json(1, "received " + r.body.length + " bytes");
    }

    private Response uploadMultipart(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        String type = r.header("Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0)
            return json(0, "not multipart/form-data");
        String boundary = type.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(r.body, delimiter, 0);
        int received = 0;
        while (at >= 0) {
            int headersStart = at + delimiter.length;
            if (r.body.length >= headersStart + 2 && r.body[headersStart] == '-' && r.body[headersStart + 1] == '-')
                break;
            headersStart += 2;
            int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0)
                break;
            int end = indexOf(r.body, next, headersEnd + 4);
            if (end < 0)
                break;
            String headers = new String(r.body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher m = FILE_NAME.matcher(headers);
            String name = m.find() ? m.group(1) : r.header("uploaded_file");
            received(a, name, end - (headersEnd + 4), r.q("destPath"));
            received++;
            at = end + 2;
        }
        return received > 0 ? json(1, received + " file(s) uploaded") : json(0, "no file in the request");
    }

    private Response uploadJson(Request r) {
        Activation a = byToken(r);
        if (a == null)
            return json(2, "Invalid loginToken");
        Matcher m = FILE_CONTENT.matcher(r.bodyText());
        if (!m.find())
            return json(0, "missing fileContent");
        byte[] content;
        try {
            content = Base64.getUrlDecoder().decode(m.group(1));
        } catch (IllegalArgumentException e) {
            return json(0, "fileContent is not base64");
        }
        received(a, r.header("uploaded_file"), content.length, r.q("destPath"));
        return json(1, "file uploaded");
    }

    private void received(Activation a, String name, long size, String destPath) {
        uploads.add(new Upload(a.email, name, size, destPath));
        System.out.println("[mgmt] received file \"" + name + "\" (" + size + " bytes) from " + a.email);
    }

    // ---------------------------------------------------------------- helpers

    private Activation byToken(Request r) {
        return loginTokens.get(r.q("loginToken"));
    }

    private Response disabled(Json j, User u, Activation a) {
        j.put("status", u.disabled ? 6 : 5).put("message", u.disabled ? "user is disabled" : "device is disabled")
                .put("adminName", ADMIN_NAME).put("adminEmail", ADMIN_EMAIL);
        if (u.disabled)
            j.put("orgName", ORG_NAME);
        return Response.json(j);
    }

    /** Mails a link for the pending thing and, if the user has a phone, texts a 5-digit code for it. */
    private void send(String kind, User u, String activationKey) {
        dropApprovals(kind, u.email);
        String linkToken = randomToken(24);
        String code = u.phone == null ? null : String.valueOf(10000 + random.nextInt(90000));
        approvals.add(new Approval(kind, u.email, activationKey, linkToken, code));
        String link;
        try {
            link = url() + "/activationLink?email=" + URLEncoder.encode(u.email, "UTF-8") + "&token=" + linkToken;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        lastLinks.put(u.email, link);
        System.out.println("[mgmt] mail to " + u.email + ": open this link to approve the " + kind + ": " + link);
        if (code != null)
            sms(u, "Your " + kind + " code: " + code, code);
    }

    private void sms(User u, String text, String code) {
        lastSmsCodes.put(u.phone, code);
        lastSmsCodes.put(u.email, code);
        System.out.println("[mgmt] SMS to +" + u.phone + ": " + text);
    }

    private boolean follow(String kind, String email) {
        for (int i = approvals.size() - 1; i >= 0; i--) {
            Approval ap = approvals.get(i);
            if (ap.kind.equals(kind) && ap.email.equals(norm(email))) {
                apply(ap);
                return true;
            }
        }
        return false;
    }

    private void apply(Approval ap) {
        User u = users.get(ap.email);
        if (ap.kind.equals("activation")) {
            Activation a = activations.get(ap.activationKey);
            if (a != null)
                a.approved = true;
        } else if (ap.kind.equals("unlock")) {
            u.locked = false;
            u.wrongPasscodes = 0;
        } else {
            if (u.resetPending == 100)
                u.passcode = null;
            else if (u.resetPending == 101)
                u.biometricToken = null;
            else if (u.resetPending == 102)
                u.otpSeed = null;
            u.resetPending = 0;
            u.passcodeExpired = false;
        }
        dropApprovals(ap.kind, ap.email);
        System.out.println("[mgmt] " + ap.kind + " approved for " + ap.email);
    }

    private void dropApprovals(String kind, String email) {
        for (Iterator<Approval> it = approvals.iterator(); it.hasNext(); ) {
            Approval ap = it.next();
            if (ap.kind.equals(kind) && ap.email.equals(email))
                it.remove();
        }
    }

    private Session newSession(String email, String deviceId) {
        Session s = new Session(randomToken(96), email, deviceId, randomToken(32));
        sessions.put(s.id, s);
        return s;
    }

    private void endSessions(Activation a) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.email.equals(a.email) && s.deviceId.equals(a.deviceId))
                it.remove();
        }
    }

    private void dropLoginToken(Activation a) {
        if (a.loginToken != null)
            loginTokens.remove(a.loginToken);
        a.loginToken = null;
    }

    private List<Activation> activationsOf(String email) {
        List<Activation> list = new ArrayList<>();
        for (Activation a : activations.values()) {
            if (a.email.equals(email))
                list.add(a);
        }
        return list;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone))
                return u;
        }
        return null;
    }

    private User user(String email) {
        User u = users.get(norm(email));
        if (u == null)
            throw new IllegalArgumentException("no user " + email);
        return u;
    }

    private static Response json(int status, String message) {
        return Response.json(new Json().put("status", status).put("message", message));
    }

    /** Letters and digits only, as the client's token replacement (loginToken=\w*) needs. */
    private String randomToken(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        return sb.toString();
    }

    private static String norm(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /** "NA" (the placeholder the client sends for a user without a name) counts as not given. */
    private static String given(String value) {
        return "NA".equals(value) ? "" : value;
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Whether the dotted version a is lower than b, number by number ("3.2.75.2" < "3.2.80"). */
    private static boolean olderVersion(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i], 0) : 0;
            int q = i < y.length ? toInt(y[i], 0) : 0;
            if (p != q)
                return p < q;
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    /** RFC 4648 base32 (padding and case ignored); null if s holds other characters. */
    private static byte[] base32Decode(String s) {
        String t = s.replace("=", "").toUpperCase(Locale.ROOT);
        ByteBuffer out = ByteBuffer.allocate(t.length() * 5 / 8 + 1);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
            if (v < 0)
                return null;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        byte[] result = new byte[out.position()];
        out.flip();
        out.get(result);
        return result;
    }
}
