// The service's server, written once for service.html and boothinfo.html.
// For a run on this machine point it at the stub: 'http://127.0.0.1:8080/' (stubs/ServiceServer.java).
var server = 'http://www.ralvono.co.th/customerservice/';
