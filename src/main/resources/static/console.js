// 控制台公用脚本: 以表单方式调用 /mercury/api 接口, 并带上 LoginFilter 校验的 token 和 id 请求头
var API = '/mercury/api/v1/app_info';

function api(method, path, params) {
    var query = new URLSearchParams(params || {});
    return fetch(API + path + (method === 'GET' ? '?' + query : ''), {
        method: method,
        headers: {token: localStorage.getItem('token') || '', id: localStorage.getItem('userName') || ''},
        body: method === 'GET' ? undefined : query
    }).then(function (response) {
        return response.json();
    }).then(function (result) {
        if (result.code === '1110001') {
            location.href = '/login';
        }
        return result;
    });
}

// 提交新增或修改表单, 成功后回到列表页, 否则显示返回的信息
function submitForm(form, path) {
    api('POST', path, new FormData(form)).then(function (result) {
        if (result.code === '0') {
            location.href = '/mercury';
        } else {
            document.getElementById('message').textContent = result.msg;
        }
    });
    return false;
}
