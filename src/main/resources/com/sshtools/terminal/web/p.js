/*
 * The terminal protocol: sends one update request at a time and hands back the reply (null when
 * the request failed).
 */
var t_busy = false;

function t_request(params, callback) {
	t_busy = true;
	var x = new XMLHttpRequest();
	x.open("GET", "?u" + params, true);
	x.onreadystatechange = function() {
		if (x.readyState == 4) {
			t_busy = false;
			callback(x.status == 200 ? x : null);
		}
	};
	x.send(null);
}
