/*
 * JUnit rule that starts a ServidorMonitoramento over the stubs directory before each test and
 * stops it afterwards; it also writes phone sessions into the server's data and hands their tokens
 * to the tests.
 */
package br.com.tallevel.somaseg;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;

import java.io.File;

import standin.Cifra;
import standin.ServidorMonitoramento;

/** Starts the stand-in server (stubs/server) with fresh data around each test. */
public class StandIn extends ExternalResource {

    public ServidorMonitoramento servidor;

    @Override
    protected void before() throws Throwable {
        // A new server for every test, so edits to its data never carry over into another test.
        servidor = new ServidorMonitoramento(new File("stubs")).iniciar();
    }

    /**
     * A phone session of the stand-in, as a finished activation leaves it: the token, with these
     * accounts (idTokenEmpresaContaFone) active, the first the principal one, the login password
     * 1234 and the coercion password 4321.
     */
    public String sessao(String... ativas) {
        // A fresh id from the server's data serves as both the session key and the returned token.
        String token = servidor.dados.novoId();
        JsonObject sessao = new JsonObject();
        sessao.addProperty("telefone", "67999999999");
        sessao.addProperty("idEmpresa", "1");
        sessao.addProperty("code", "123456");
        JsonArray lista = new JsonArray();
        for (String vinculo : ativas) {
            lista.add(vinculo);
        }
        sessao.add("ativas", lista);
        // With no links, the principal is an empty string.
        sessao.addProperty("principal", ativas.length > 0 ? ativas[0] : "");
        sessao.addProperty("senhaMobileHash", Cifra.hash("1234"));
        sessao.addProperty("senhaMobileCoacaoHash", Cifra.hash("4321"));
        servidor.dados.sessoes.put(token, sessao);
        return token;
    }

    @Override
    protected void after() {
        try {
            servidor.parar();
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here.
            Thread.currentThread().interrupt();
        }
    }
}
