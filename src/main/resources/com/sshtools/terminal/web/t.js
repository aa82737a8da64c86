/*
 * The terminal display: polls for updates, and sends keys, scrolling, size changes and the
 * buttons' actions with the next update (p.js).
 */
var t_out = "";
var t_size = "";
var t_scroll = 0;
var t_timer = null;
var t_due = 0;
var t_ended = false;

/* The special keys the terminal takes: Backspace, Tab, Enter, Escape, paging, arrows, Insert,
 * Delete, F1-F4. */
var t_keys = [8, 9, 13, 27, 33, 34, 35, 36, 37, 38, 39, 40, 45, 46, 112, 113, 114, 115];

/* Polls in delay ms, unless a poll is due sooner. */
function t_schedule(delay) {
	var due = new Date().getTime() + delay;
	if (t_timer != null && due >= t_due)
		return;
	clearTimeout(t_timer);
	t_due = due;
	t_timer = setTimeout(t_poll, delay);
}

function t_send(param, delay) {
	t_out += "&" + param;
	t_schedule(delay);
}

function t_poll() {
	t_timer = null;
	if (t_busy || t_ended)
		return;
	var params = t_out + t_size;
	if (t_scroll != 0)
		params += "&l=" + encodeURIComponent((t_scroll > 0 ? "+" : "") + t_scroll);
	t_out = t_size = "";
	t_scroll = 0;
	t_request(params, function(x) {
		var next = slowRefreshInterval;
		if (x != null) {
			var content = x.getResponseHeader("X-WebTerm-Content");
			if (content == "some")
				document.getElementById("virtualSession").innerHTML = x.responseText;
			document.body.style.backgroundColor = x.getResponseHeader("X-WebTerm-Background");
			if (x.getResponseHeader("X-WebTerm-Status") == "disconnected") {
				t_ended = true;
				document.title = "Disconnected";
				document.getElementById("disconnect").value = "Disconnected";
				return;
			}
			if (content != "none")
				next = refreshInterval;
		}
		t_schedule(t_out == "" ? next : 0);
	});
}

/* Sends the viewable size in character cells. */
function t_resize() {
	var cell = document.createElement("pre");
	cell.className = "row";
	cell.style.cssText = "position:absolute;visibility:hidden;margin:0;padding:0;font-family:Monospace";
	cell.innerHTML = "XXXXXXXXXX";
	document.getElementById("virtualSession").appendChild(cell);
	var w = cell.getBoundingClientRect().width / 10;
	var h = cell.getBoundingClientRect().height;
	cell.parentNode.removeChild(cell);
	var cols = window.innerWidth / w;
	var rows = (window.innerHeight - document.querySelector(".buttons").offsetHeight) / h;
	t_size = "&b=" + cols + "," + rows + "&rs=1&w=" + Math.floor(cols) + "&h=" + Math.floor(rows);
	t_schedule(0);
}

function t_paste(text) {
	t_send("v=" + Array.prototype.join.call(new TextEncoder().encode(text), ","), 0);
}

function t_reset() {
	t_send("r", 0);
}

function t_disconnect() {
	t_send("d", 0);
}

window.onload = function() {
	t_out = "&e";
	t_resize();
	window.onresize = t_resize;

	document.onkeydown = function(e) {
		var mods = (e.shiftKey ? 1 : 0) | (e.ctrlKey ? 2 : 0) | (e.metaKey ? 4 : 0) | (e.altKey ? 8 : 0);
		var k = e.keyCode;
		if (e.key.length == 1 && !e.metaKey)
			t_send("k=" + k + "," + mods + "," + e.key.charCodeAt(0), keyDelay);
		else if (t_keys.indexOf(k) != -1)
			t_send("k=" + k + "," + mods + (k == 13 ? ",13" : ""), keyDelay);
		else
			return true;
		e.preventDefault();
		return false;
	};

	document.getElementById("virtualSession").onwheel = function(e) {
		t_scroll += e.deltaY < 0 ? 3 : -3;
		t_schedule(0);
		e.preventDefault();
	};
};
