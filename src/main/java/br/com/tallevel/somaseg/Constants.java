/*
 * Holds the app's fixed strings and numbers in one place: an app name and logging tag, a
 * background channel id and label, a server base with its endpoint paths, two stored credential
 * strings, and the action names used to label requests and results. Every endpoint URL except
 * URL_IMAGENS_INSPECAO is built by appending a path to URL_SOMASEG. Every action name is built by
 * appending a suffix to PACKAGE_NAME, so changing either base moves all values derived from it.
 * Most RECEIVE actions have a SEND action with the same suffix, and the two are meant to be used
 * as a pair for one server operation.
 */
package br.com.tallevel.somaseg;

/**
 * Final and holding only static fields, so it works as a namespace rather than an object; code
 * reads the values through the class name. Each field is a static final String or int set from a
 * constant expression, so Java treats it as a compile-time constant and inlines its value into
 * every class that reads it. After editing a value here, recompile all dependents, not just this
 * class, or stale copies stay in their bytecode.
 */
public final class Constants {

    /**
     * This value differs from the Java package declared above. Every action string and the channel
     * id are prefixed with this value, not with the package of this class, so renaming the Java
     * package leaves them unchanged.
     */
    public final static String PACKAGE_NAME = "br.com.tallevel.gosecurity";
    public final static String APP_NAME = "GoSecurity";
    /**
     * Tag string for log output; filtering logs by this exact text only finds messages that pass
     * this constant as their tag.
     */
    public final static String TAG_DEBUG = "androidGoSecurity";
    /**
     * Derived rather than literal, so it follows PACKAGE_NAME: with the current value it resolves
     * to "br.com.tallevel.gosecurity.BACKGROUND". If PACKAGE_NAME is edited, this id changes as
     * well.
     */
    public final static String ANDROID_CHANNEL_ID = PACKAGE_NAME + ".BACKGROUND";
    /**
     * User-visible label paired with ANDROID_CHANNEL_ID; it is plain Portuguese text, and changing
     * it does not change the id.
     */
    public final static String ANDROID_CHANNEL_NAME = "Atualizar informações em segundo plano";

    /**
     * A bare host literal with no scheme or port, kept apart from the URL bases below; no URL in
     * this class is built from it.
     */
    public final static String HOST = "10.0.0.151";

    /**
     * Base for all the endpoint URLs below except the image base. It has no trailing slash, and
     * every path appended to it starts with "/", so joining them never yields a double or missing
     * slash.
     */
    public final static String URL_SOMASEG = "https://mobile.monitoring.example";
    /**
     * A separate base that no other constant here extends; code that builds image addresses must
     * append its own path, including the leading slash.
     */
    public final static String URL_IMAGENS_INSPECAO = "https://www.monitoring.example";
    /**
     * Every path from here on has the form "/mobile/<name>". Several path names differ from their
     * constant names in spelling or wording, so search by constant rather than by the path text.
     */
    public final static String URL_SOMASEG_REGISTRATION = URL_SOMASEG + "/mobile/registration";
    public final static String URL_SOMASEG_HISTORICO = URL_SOMASEG + "/mobile/historico3";
    public final static String URL_SOMASEG_BOLETO = URL_SOMASEG + "/mobile/boleto";
    public final static String URL_SOMASEG_DISPARO = URL_SOMASEG + "/mobile/disparo";
    public final static String URL_SOMASEG_AUTOMACAO = URL_SOMASEG + "/mobile/automacao";
    public final static String URL_SOMASEG_PLANO = URL_SOMASEG + "/mobile/plano";
    public final static String URL_SOMASEG_COMERCIAL = URL_SOMASEG + "/mobile/comercial";
    public final static String URL_SOMASEG_ENTRADA_SEGURA = URL_SOMASEG + "/mobile/entradaSegura";
    public final static String URL_SOMASEG_ENTRADA_ASSISTIDA = URL_SOMASEG + "/mobile/entradaAssistida";
    public final static String URL_SOMASEG_PGM = URL_SOMASEG + "/mobile/pgm";
    public final static String URL_SOMASEG_PROVIDENCIAS = URL_SOMASEG + "/mobile/getProvidenciasAlarme";
    public final static String URL_SOMASEG_OS = URL_SOMASEG + "/mobile/os";
    public final static String URL_SOMASEG_SAC = URL_SOMASEG + "/mobile/sac";
    public final static String URL_SOMASEG_PRORROGACAO = URL_SOMASEG + "/mobile/prorrogacao";
    /**
     * The path segment does not repeat the constant's name word for word; code must reference the
     * constant to reach this endpoint.
     */
    public final static String URL_SOMASEG_CAMERA = URL_SOMASEG + "/mobile/cameraMulti";
    public final static String URL_SOMASEG_FOTOS = URL_SOMASEG + "/mobile/getFotosSContaSomaseg";
    public final static String URL_SOMASEG_ZONAS = URL_SOMASEG + "/mobile/getZonasSContaSomaseg";
    public final static String URL_SOMASEG_BYPASS = URL_SOMASEG + "/mobile/bypass";
    public final static String URL_SOMASEG_USUARIOS = URL_SOMASEG + "/mobile/getUsuariosSContaSomaseg";
    public final static String URL_SOMASEG_EMERGENCIA = URL_SOMASEG + "/mobile/emergencia";
    public final static String URL_SOMASEG_GERA_ALARME = URL_SOMASEG + "/mobile/geraAlarmePanic";
    public final static String URL_SOMASEG_CODE = URL_SOMASEG + "/mobile/validaCode";
    public final static String URL_SOMASEG_CONCLUIR_EVENTO = URL_SOMASEG + "/mobile/concluirEventoMobile";
    public final static String URL_SOMASEG_TOKEN = URL_SOMASEG + "/mobile/getToken";
    public final static String URL_SOMASEG_INSERIR_LOG = URL_SOMASEG + "/mobile/insereLogGosecurity";
    public final static String URL_SOMASEG_ATIVAR_CONTAS = URL_SOMASEG + "/mobile/ativarContas";
    public final static String URL_SOMASEG_GET_CONTAS_ATIVACAO = URL_SOMASEG + "/mobile/getContasAtivacao";
    public final static String URL_SOMASEG_INSPECAO = URL_SOMASEG + "/mobile/inspecao";
    /**
     * Used with ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO and its RECEIVE counterpart.
     * URL_ATUALIZA_LOCALIZACAO_PANICO, further down, is a different endpoint.
     */
    public final static String URL_SOMASEG_GET_ULTIMA_LOCALIZACAO_PANICO = URL_SOMASEG + "/mobile/getUltimaLocalizacaoPanico";
    public final static String URL_SOMASEG_GERA_EVENTO_COACAO = URL_SOMASEG + "/mobile/geraAlarmeCoacao";
    public final static String URL_SOMASEG_LOGIN = URL_SOMASEG + "/mobile/login";
    public final static String URL_SOMASEG_ALTERAR_CONTA_PRINCIPAL = URL_SOMASEG + "/mobile/alterarContaPrincipal";
    public final static String URL_SOMASEG_ARMADO_DESARMADO = URL_SOMASEG + "/mobile/armadoDesarmado";
    public final static String URL_SOMASEG_ARMAR_DESARMAR = URL_SOMASEG + "/mobile/armarDesarmar";

    /**
     * Held as fixed opaque text; nothing in this class transforms it, so any reader must apply its
     * own matching step before the value is usable.
     */
    public final static String DBUSERNAME = "vS0vQB0Ia/AYFw+XT68BMA==";
    /**
     * Opaque like DBUSERNAME and stored the same way; the two are meant to be read together.
     */
    public final static String DBPASSWORD = "dEkPOXBji0QRP950QBNN3s==";

    /**
     * These endpoints drop the URL_SOMASEG_ prefix from their names but still extend URL_SOMASEG.
     * For example, URL_GERAR_OS is URL_SOMASEG followed by "/mobile/gerarOs".
     */
    public final static String URL_GERAR_OS = URL_SOMASEG + "/mobile/gerarOs";
    public final static String URL_CONSULTAR_VERSAO_APP = URL_SOMASEG + "/mobile/consultaVersaoApp";
    public final static String URL_TROCAR_SENHA = URL_SOMASEG + "/mobile/trocarSenhaMobile";
    public final static String URL_VALIDAR_SENHA = URL_SOMASEG + "/mobile/validaSenhaMobile";
    public final static String URL_GET_ACCOUNTS = URL_SOMASEG + "/mobile/getAccounts";
    public final static String URL_ACEITAR_ALARME = URL_SOMASEG + "/mobile/aceitarAlarme";
    public final static String URL_IGNORAR_ALARME = URL_SOMASEG + "/mobile/ignorarTratamento";
    public final static String URL_AJUSTAR_NOTIFICACAO = URL_SOMASEG + "/mobile/habilitaDesabilitaNotificacao";
    public final static String URL_ATUALIZA_LOCALIZACAO_PANICO = URL_SOMASEG + "/mobile/atualizaLocalizacaoPanico";

    /**
     * Action names from here on are built as PACKAGE_NAME + ".action." + suffix. The suffix
     * sometimes keeps an "ACTION_" prefix, as here, and sometimes does not, so the full string
     * must be copied exactly or, better, referenced through the constant.
     */
    public final static String ACTION_RECEIVE_PUSH = Constants.PACKAGE_NAME + ".action.ACTION_RECEIVE_PUSH";
    public final static String ACTION_READ_ARMADO_DESARMADO = Constants.PACKAGE_NAME + ".action.ACTION_READ_ARMADO_DESARMADO";
    public final static String ACTION_FINISHED_DOWNLOAD_LOGOS = Constants.PACKAGE_NAME + ".action.ACTION_FINISHED_DOWNLOAD_LOGOS";
    /**
     * The suffix here is "GET_GPS_POSITION", but the next constant's suffix is "RECEIVE_GPS_HTTP",
     * not "RECEIVE_GPS_POSITION". A receiver must match on the constant, not on a name built by
     * analogy.
     */
    public final static String ACTION_GET_GPS_POSITION = Constants.PACKAGE_NAME + ".action.GET_GPS_POSITION";
    public final static String ACTION_RECEIVE_GPS_POSITION = Constants.PACKAGE_NAME + ".action.RECEIVE_GPS_HTTP";

    /**
     * The generic result action. The specific RECEIVE_HTTP_* actions below are distinct strings,
     * so a filter registered only for this one does not match any of them.
     */
    public final static String ACTION_RECEIVE_HTTP = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP";
    public final static String ACTION_RECEIVE_HTTP_LOGIN = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_LOGIN";
    public final static String ACTION_RECEIVE_HTTP_REGISTRATION = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_REGISTRATION";
    public final static String ACTION_RECEIVE_HTTP_HISTORICO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_HISTORICO";
    public final static String ACTION_RECEIVE_HTTP_BOLETO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_BOLETO";
    public final static String ACTION_RECEIVE_HTTP_DISPARO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_DISPARO";
    public final static String ACTION_RECEIVE_HTTP_AUTOMACAO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_AUTOMACAO";
    public final static String ACTION_RECEIVE_HTTP_PLANO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_PLANO";
    public final static String ACTION_RECEIVE_HTTP_COMERCIAL = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_COMERCIAL";
    public final static String ACTION_RECEIVE_HTTP_ENTRADA_SEGURA = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ENTRADA_SEGURA";
    public final static String ACTION_RECEIVE_HTTP_ENTRADA_ASSISTIDA = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ENTRADA_ASSISTIDA";
    /**
     * Two separate actions cover the armed/disarmed state: one tied to the automation flow and one
     * plain. Each has its own SEND partner, so the response must come back on the action that
     * matches the request.
     */
    public final static String ACTION_RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO";
    public final static String ACTION_RECEIVE_HTTP_ARMADO_DESARMADO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ARMADO_DESARMADO";
    public final static String ACTION_RECEIVE_HTTP_PGM = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_PGM";
    public final static String ACTION_RECEIVE_HTTP_OS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_OS";
    public final static String ACTION_RECEIVE_HTTP_SAC = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_SAC";
    public final static String ACTION_RECEIVE_HTTP_PRORROGACAO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_PRORROGACAO";
    public final static String ACTION_RECEIVE_HTTP_CAMERA = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_CAMERA";
    /**
     * Has no SEND_HTTP counterpart with the same suffix; it shares the camera flow, and whatever
     * sends it picks this action on its own.
     */
    public final static String ACTION_RECEIVE_HTTP_CAMERA_DISPARO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_CAMERA_DISPARO";
    public final static String ACTION_RECEIVE_HTTP_FOTOS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_FOTOS";
    public final static String ACTION_RECEIVE_HTTP_ZONAS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ZONAS";
    public final static String ACTION_RECEIVE_HTTP_BYPASS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_BYPASS";
    public final static String ACTION_RECEIVE_HTTP_USUARIOS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_USUARIOS";
    public final static String ACTION_RECEIVE_HTTP_GERAR_OS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_GERAR_OS";
    public final static String ACTION_RECEIVE_HTTP_CONSULTAR_VERSAO_APP = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP";
    public final static String ACTION_RECEIVE_HTTP_EMERGENCIA = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_EMERGENCIA";
    public final static String ACTION_RECEIVE_HTTP_TROCAR_SENHA = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_TROCAR_SENHA";
    public final static String ACTION_RECEIVE_HTTP_VALIDAR_SENHA = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_VALIDAR_SENHA";
    public final static String ACTION_RECEIVE_HTTP_CODE = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_CODE";
    public final static String ACTION_RECEIVE_HTTP_TOKEN = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_TOKEN";
    public final static String ACTION_RECEIVE_HTTP_GET_ACCOUNTS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ACCOUNTS";
    /**
     * Pairs with ACTION_SEND_HTTP_SYNC_ACCOUNTS. No URL constant here has a matching path name, so
     * the endpoint for this pair is chosen outside this class.
     */
    public final static String ACTION_RECEIVE_HTTP_SYNC_ACCOUNTS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_SYNC_ACCOUNTS";
    public final static String ACTION_RECEIVE_HTTP_CONCLUIR_EVENTO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_CONCLUIR_EVENTO";
    /**
     * Unlike its neighbours this suffix has no "HTTP" part and no SEND partner, so it does not
     * follow the request/response naming pattern.
     */
    public final static String ACTION_RECEIVE_TEMPO_ENTRADA_SEGURA= Constants.PACKAGE_NAME + ".action.RECEIVE_TEMPO_ENTRADA_SEGURA";
    /**
     * Pairs with ACTION_SEND_HTTP_ENTRADA_NAOSEGURA. None of the URL constants above has a
     * matching path name.
     */
    public final static String ACTION_RECEIVE_HTTP_ENTRADA_NAOSEGURA = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ENTRADA_NAOSEGURA";
    public final static String ACTION_RECEIVE_HTTP_INSERIR_LOG = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_INSERIR_LOG";
    public final static String ACTION_RECEIVE_HTTP_ATIVAR_CONTAS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ATIVAR_CONTAS";
    public final static String ACTION_RECEIVE_HTTP_GET_CONTAS_ATIVACAO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_CONTAS_ATIVACAO";
    public final static String ACTION_RECEIVE_HTTP_INSPECAO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_INSPECAO";
    public final static String ACTION_RECEIVE_HTTP_ALTERAR_CONTA_PRINCIPAL = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ALTERAR_CONTA_PRINCIPAL";
    public final static String ACTION_RECEIVE_HTTP_PROVIDENCIAS = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_PROVIDENCIAS";
    public final static String ACTION_RECEIVE_HTTP_ACEITAR_ALARME = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ACEITAR_ALARME";
    public final static String ACTION_RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";
    public final static String ACTION_RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO";
    public final static String ACTION_RECEIVE_HTTP_IGNORAR_ALARME = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_IGNORAR_ALARME";
    public final static String ACTION_RECEIVE_HTTP_AJUSTAR_NOTIFICACAO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO";
    /**
     * The string suffix is "RECEIVE_HTTP_GET_GERA_EVENTO_COACAO", with an extra "GET_" that the
     * constant name lacks. Its SEND partner's suffix has no "GET_", so comparing the two by their
     * text fails, while comparing each to its own constant works.
     */
    public final static String ACTION_RECEIVE_HTTP_GERA_EVENTO_COACAO = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_GERA_EVENTO_COACAO";
    public final static String ACTION_RECEIVE_HTTP_ARMAR_DESARMAR = Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_ARMAR_DESARMAR";

    /**
     * The generic request action, the counterpart of ACTION_RECEIVE_HTTP. It is separate from the
     * specific SEND_HTTP_* actions below.
     */
    public final static String ACTION_SEND_HTTP = Constants.PACKAGE_NAME + ".action.SEND_HTTP";
    /**
     * Neither a SEND nor a RECEIVE action: it stands on its own, and its suffix again carries an
     * "ACTION_" prefix.
     */
    public final static String ACTION_ATUALIZA_HISTORICO = Constants.PACKAGE_NAME + ".action.ACTION_ATUALIZA_HISTORICO";

    /**
     * These SEND actions are declared "static final" while the RECEIVE group uses "final static".
     * The modifier order has no effect, and both groups are compile-time constants.
     */
    public static final String ACTION_SEND_HTTP_LOGIN = Constants.PACKAGE_NAME + ".action.SEND_HTTP_LOGIN";
    public static final String ACTION_SEND_HTTP_REGISTRATION = Constants.PACKAGE_NAME + ".action.SEND_HTTP_REGISTRATION";
    public static final String ACTION_SEND_HTTP_HISTORICO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_HISTORICO";
    public static final String ACTION_SEND_HTTP_BOLETO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_BOLETO";
    public static final String ACTION_SEND_HTTP_DISPARO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_DISPARO";
    public static final String ACTION_SEND_HTTP_AUTOMACAO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_AUTOMACAO";
    public static final String ACTION_SEND_HTTP_PLANO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_PLANO";
    public static final String ACTION_SEND_HTTP_COMERCIAL = Constants.PACKAGE_NAME + ".action.SEND_HTTP_COMERCIAL";
    public static final String ACTION_SEND_HTTP_ENTRADA_SEGURA = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ENTRADA_SEGURA";
    public static final String ACTION_SEND_HTTP_ENTRADA_ASSISTIDA = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ENTRADA_ASSISTIDA";
    /**
     * Its RECEIVE partner is ACTION_RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO; the next line pairs
     * with the plain ARMADO_DESARMADO result.
     */
    public static final String ACTION_SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO";
    public static final String ACTION_SEND_HTTP_ARMADO_DESARMADO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ARMADO_DESARMADO";
    public static final String ACTION_SEND_HTTP_PGM = Constants.PACKAGE_NAME + ".action.SEND_HTTP_PGM";
    public static final String ACTION_SEND_HTTP_OS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_OS";
    public static final String ACTION_SEND_HTTP_SAC = Constants.PACKAGE_NAME + ".action.SEND_HTTP_SAC";
    public static final String ACTION_SEND_HTTP_PRORROGACAO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_PRORROGACAO";
    public static final String ACTION_SEND_HTTP_CAMERA = Constants.PACKAGE_NAME + ".action.SEND_HTTP_CAMERA";
    public static final String ACTION_SEND_HTTP_FOTOS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_FOTOS";
    public static final String ACTION_SEND_HTTP_ZONAS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ZONAS";
    public static final String ACTION_SEND_HTTP_BYPASS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_BYPASS";
    public static final String ACTION_SEND_HTTP_USUARIOS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_USUARIOS";
    public static final String ACTION_SEND_HTTP_GERAR_OS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_GERAR_OS";
    public static final String ACTION_SEND_HTTP_CONSULTAR_VERSAO_APP = Constants.PACKAGE_NAME + ".action.SEND_HTTP_CONSULTAR_VERSAO_APP";
    public static final String ACTION_SEND_HTTP_EMERGENCIA = Constants.PACKAGE_NAME + ".action.SEND_HTTP_EMERGENCIA";
    public static final String ACTION_SEND_HTTP_TROCAR_SENHA = Constants.PACKAGE_NAME + ".action.SEND_HTTP_TROCAR_SENHA";
    public static final String ACTION_SEND_HTTP_VALIDAR_SENHA = Constants.PACKAGE_NAME + ".action.SEND_HTTP_VALIDAR_SENHA";
    public static final String ACTION_SEND_HTTP_CODE = Constants.PACKAGE_NAME + ".action.SEND_HTTP_CODE";
    public static final String ACTION_SEND_HTTP_TOKEN = Constants.PACKAGE_NAME + ".action.SEND_HTTP_TOKEN";
    public static final String ACTION_SEND_HTTP_GET_ACCOUNTS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_GET_ACCOUNTS";
    public static final String ACTION_SEND_HTTP_SYNC_ACCOUNTS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_SYNC_ACCOUNTS";
    public static final String ACTION_SEND_HTTP_CONCLUIR_EVENTO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_CONCLUIR_EVENTO";
    public static final String ACTION_SEND_HTTP_ENTRADA_NAOSEGURA = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ENTRADA_NAOSEGURA";
    public static final String ACTION_SEND_HTTP_INSERIR_LOG = Constants.PACKAGE_NAME + ".action.SEND_HTTP_INSERIR_LOG";
    public static final String ACTION_SEND_HTTP_ATIVAR_CONTAS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ATIVAR_CONTAS";
    public static final String ACTION_SEND_HTTP_GET_CONTAS_ATIVACAO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_GET_CONTAS_ATIVACAO";
    public static final String ACTION_SEND_HTTP_INSPECAO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_INSPECAO";
    public static final String ACTION_SEND_HTTP_ALTERAR_CONTA_PRINCIPAL = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ALTERAR_CONTA_PRINCIPAL";
    public static final String ACTION_SEND_HTTP_PROVIDENCIAS = Constants.PACKAGE_NAME + ".action.SEND_HTTP_PROVIDENCIAS";
    public static final String ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";
    public static final String ACTION_SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO";
    public static final String ACTION_SEND_HTTP_IGNORAR_ALARME = Constants.PACKAGE_NAME + ".action.SEND_HTTP_IGNORAR_ALARME";
    public static final String ACTION_SEND_HTTP_AJUSTAR_NOTIFICACAO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_AJUSTAR_NOTIFICACAO";
    public static final String ACTION_SEND_HTTP_ACEITAR_ALARME = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ACEITAR_ALARME";
    /**
     * Its suffix has no "GET_", unlike the RECEIVE action paired with it above.
     */
    public static final String ACTION_SEND_HTTP_GERA_EVENTO_COACAO = Constants.PACKAGE_NAME + ".action.SEND_HTTP_GERA_EVENTO_COACAO";
    /**
     * Paired with URL_SOMASEG_ARMAR_DESARMAR. That endpoint is distinct from
     * URL_SOMASEG_ARMADO_DESARMADO, which goes with the ARMADO_DESARMADO actions.
     */
    public static final String ACTION_SEND_HTTP_ARMAR_DESARMAR = Constants.PACKAGE_NAME + ".action.SEND_HTTP_ARMAR_DESARMAR";

    /**
     * A fixed int code; code that makes a request with it and code that handles the reply must
     * both use this constant so their values match.
     */
    public final static int GPS_PERMISSION = 101;
    /**
     * A bare int with no unit encoded here; whatever reads it decides how to interpret the value
     * 10.
     */
    public final static int INTERVALO_ATUALIZA_INFO = 10;

}
