/*
 * Receives one command's final JSON result, including network-error results.
 */
package br.com.tallevel.somaseg.webSocket;

public interface WebSocketProcessListener {

    public void trataRetornoComandoAutomacao(String retorno);

}
