// The station page src/main/assets/rad.html in jsdom, with a bridge that records the page's calls.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import { JSDOM } from 'jsdom';

function load() {
  const calls = [];
  const { window } = new JSDOM(readFileSync('src/main/assets/rad.html', 'utf8'), {
    runScripts: 'dangerously',
    beforeParse(window) {
      window.AndroidRadio = {};
      for (const name of ['playChannel', 'stop', 'mute', 'unmute', 'showAbout']) {
        window.AndroidRadio[name] = (...args) => calls.push([name, ...args]);
      }
      window.HTMLElement.prototype.scrollIntoView = function () { calls.push(['scrolled', this.id]); };
    },
  });
  return { window, document: window.document, calls };
}

test('play buttons and controls call the AndroidRadio bridge', () => {
  const { document, calls } = load();
  document.querySelectorAll('.play.button')[1].click();
  for (const label of ['Stop', 'Mute', 'Unmute', 'About']) {
    [...document.querySelectorAll('.controls button')].find((b) => b.textContent === label).click();
  }
  assert.deepEqual(calls, [['playChannel', 'https://news.example/live.mp3', 'news'], ['stop'], ['mute'], ['unmute'], ['showAbout']]);
});

test('the functions the app calls mark, scroll to and focus a station', () => {
  const { window, document, calls } = load();
  const playing = () => [...document.querySelectorAll('.play.button.playing')].map((b) => b.parentNode.id);
  window.updatePlayButtons('news');
  assert.deepEqual(playing(), ['news']);
  window.onResumePlayback('jazz');
  assert.deepEqual(playing(), ['jazz']);
  window.scrollToStation('rock');
  assert.deepEqual(calls, [['scrolled', 'rock']]);
  window.focusStation('rock');
  assert.equal(document.activeElement, document.querySelector('#rock .play.button'));
});
